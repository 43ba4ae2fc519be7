// Stand-in for the balancer's logger (com.npaw.balancer.utils.extensions.Log.balancer).
package com.npaw.balancer.utils.extensions

import com.npaw.shared.extensions.Logger
import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val logger = Logger("Balancer")

    val SharedLog.balancer: Logger
        get() = logger
}
