// Stand-in for the analytics SDK's content adapter base (com.npaw.analytics.video.player.PlayerAdapter):
// the view rules of BaseAdapter and the content values the SDK reads.
package com.npaw.analytics.video.player

import com.npaw.analytics.video.base.BaseAdapter

open class PlayerAdapter<T>(player: T?) : BaseAdapter<T>(player) {
    open fun getBitrate(): Long? = null
    open fun getTotalBytes(): Long? = null
    open fun getThroughput(): Long? = null
    open fun getRendition(): String? = null
}
