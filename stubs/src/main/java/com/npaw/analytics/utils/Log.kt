// Stand-in for the analytics SDK's logger (com.npaw.analytics.utils.Log.analytics).
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Logger
import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val logger = Logger("Analytics")

    val SharedLog.analytics: Logger
        get() = logger
}
