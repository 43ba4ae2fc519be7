// Stand-in for the analytics SDK's ad adapter base (com.npaw.analytics.video.ads.AdAdapter): the view rules
// of BaseAdapter for each ad, ad breaks in pairs, quartiles, and the ad values the SDK reads.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.base.BaseAdapter

open class AdAdapter<T>(player: T?) : BaseAdapter<T>(player) {
    private var isBreakStarted = false

    open fun getPlayerName(): String? = null
    open fun getAdapterVersion(): String? = null
    open fun getIsAdSkippable(): Boolean? = null
    open fun getExpectedAds(): Int? = null
    open fun getGivenAds(): Int? = null
    open fun getGivenBreaks(): Int? = null
    open fun getBreaksTime(): List<Long>? = null

    @Synchronized
    open fun fireAdBreakStart(params: Map<String, String>? = null) {
        if (isBreakStarted) return
        isBreakStarted = true
        report("adBreakStart", params)
    }

    @Synchronized
    open fun fireAdBreakStop(params: Map<String, String>? = null) {
        if (!isBreakStarted) return
        isBreakStarted = false
        report("adBreakStop", params)
    }

    @Synchronized
    fun fireQuartile(quartile: Int) {
        if (flagsState.isStarted) report("quartile", mapOf("quartile" to quartile))
    }
}
