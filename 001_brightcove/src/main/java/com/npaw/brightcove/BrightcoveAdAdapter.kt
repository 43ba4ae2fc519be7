/*
 * Adapts Brightcove ad events for analytics. At construction it checks whether the Linear and VMAP
 * classes exist at runtime. It then turns VMAP ad breaks into an expected pattern of pre, mid and
 * post offsets, and turns VAST linear ads into a reported duration. Both processing methods write
 * state inherited from CommonBrightcoveAdAdapter: expectedPattern and lastReportedAdDuration.
 */
package com.npaw.brightcove

import com.brightcove.iab.vast.Linear
import com.brightcove.iab.vmap.VMAP
import com.brightcove.player.view.BaseVideoView
import com.npaw.analytics.utils.Log.analytics
import com.npaw.shared.extensions.Log

class BrightcoveAdAdapter(player: BaseVideoView?) : CommonBrightcoveAdAdapter(player) {

    /**
     * Class.forName throws when a class is absent, so the flag becomes false instead of the
     * constructor failing. Only when Linear is found is "Linear" added to adServer.
     */
    init {
        linearAvailable = try {
            Class.forName(Linear::class.java.name)
            true
        } catch (e: Throwable) {
            false
        }
        vmapAvailable = try {
            Class.forName(VMAP::class.java.name)
            true
        } catch (e: Throwable) {
            false
        }
        if (linearAvailable) {
            Log.analytics.debug("Brightcove: Linear ads available")
            adServer += "Linear"
        }
    }

    override fun processVmapResponseEvent(data: Any) {
        try {
            val vmap = data as? VMAP
            var lastTimeOffset = ""
            // A payload that is not a VMAP, or that has no break list, returns without changing
            // expectedPattern.
            for (adBreak in vmap?.adBreakList ?: return) {
                // Consecutive breaks with the same offset, such as several ads in one pod, are
                // handled once. A repeated offset that is not adjacent is processed again.
                if (adBreak.timeOffset != lastTimeOffset) {
                    when (adBreak.timeOffset) {
                        "start" -> {
                            val pre: MutableList<Long> = ArrayList()
                            pre.add(0L)
                            expectedPattern["pre"] = pre
                        }
                        "end" -> {
                            val post: MutableList<Long> = ArrayList()
                            // With no player the post list stays empty. Otherwise it holds the
                            // player's duration as reported.
                            player?.let {
                                post.add(it.duration.toLong())
                            }
                            expectedPattern["post"] = post
                        }
                        else -> {
                            var mid: MutableList<Long> = ArrayList()
                            // Offset has the form HH:MM:SS.mmm; converted to whole seconds
                            val timeParts = adBreak.timeOffset.split(":")
                            // Percentage ("25%") and position ("#1") offsets have no time to
                            // convert, so the break is skipped.
                            if (timeParts.size < 3) continue
                            // For example, 00:15:30.250 gives 0*3600 + 15*60 + 30 = 930, and the
                            // fractional part is dropped.
                            val offsetInSeconds =
                                timeParts[0].toLong() * 3600 + timeParts[1].toLong() * 60 + timeParts[2].split(".")[0].toLong()
                            // Mid offsets accumulate across breaks, while pre and post are
                            // replaced. A malformed time stops parsing silently and keeps
                            // earlier entries.
                            if (expectedPattern["mid"] != null) {
                                mid = expectedPattern["mid"]!!
                            }
                            mid.add(offsetInSeconds)
                            expectedPattern["mid"] = mid
                        }
                    }
                    lastTimeOffset = adBreak.timeOffset
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun processVastLinearEvent(data: Any) {
        val linearAd = data as Linear

        // Dividing by 1000.0 keeps the fraction, so a durationAsPosition of 15500 is stored as
        // 15.5.
        lastReportedAdDuration = linearAd.durationAsPosition / 1000.0
    }
}
