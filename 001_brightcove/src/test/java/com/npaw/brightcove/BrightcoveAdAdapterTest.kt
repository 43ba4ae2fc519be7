/*
 * Drives BrightcoveAdAdapter by emitting named events with property maps on the player's emitter.
 * Each test then checks adapter.events, which lists each fire call the base's view rules let
 * through, and the ad getters. Break start and stop, pause, buffering, quartiles, error mapping
 * and VMAP break times are covered.
 */
package com.npaw.brightcove

import com.brightcove.iab.vast.Linear
import com.brightcove.iab.vmap.AdBreak
import com.brightcove.iab.vmap.VMAP
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.ad.AdPod
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrightcoveAdAdapterTest {
    /**
     * The 600_000 ms duration is what an "end" VMAP break turns into in the break-pattern test.
     */
    private val player = BaseVideoView().apply { duration = 600_000 }
    private val adapter = BrightcoveAdAdapter(player)

    private fun emit(type: String, vararg properties: Pair<String, Any?>) = player.eventEmitter.emit(type, mapOf(*properties))

    /**
     * These are the reported event names only, in order.
     */
    private fun names() = adapter.events.map { it.first }

    @Test
    fun `ad events drive the break and the ad with quartiles in order, once each`() {
        emit("adBreakStarted")
        emit("adStarted", "adTitle" to "Ad", "adEvent" to AdEvent(Ad(1.0, false)))
        emit("adProgress", "progressBarPlayheadPosition" to 100, "playheadPosition" to 900)
        emit("adPaused")
        emit("adResumed")
        emit("bufferingStarted")
        emit("bufferingCompleted")
        emit("adProgress", "playheadPosition" to 900)
        val deadline = System.currentTimeMillis() + 3_000
        // Quartiles come in asynchronously rather than on an emit, so the test polls for up to 3 s
        // until three arrive. The extra 300 ms then gives a fourth quartile time to appear, which
        // the expected list rules out.
        while (names().count { it == "quartile" } < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(300)
        emit("adCompleted")
        emit("adBreakCompleted")
        // A break that is closed by willResumeContent with no ad in it still reports one
        // adBreakStart and one adBreakStop.
        emit("adBreakStarted")
        emit("willResumeContent")

        assertEquals(listOf("adBreakStart", "start", "join", "pause", "resume", "bufferBegin", "bufferEnd",
            "quartile", "quartile", "quartile", "stop", "adBreakStop", "adBreakStart", "adBreakStop"), names())
        assertEquals(listOf(1, 2, 3), adapter.events.filter { it.first == "quartile" }.map { it.second["quartile"] })
        // Once the ad completes, its title, duration and playhead are cleared to null.
        assertEquals(listOf(null, null, null), listOf(adapter.getTitle(), adapter.getDuration(), adapter.getPlayhead()))
    }

    @Test
    fun `reports the ad metadata and the VMAP break pattern`() {
        // The pod's three entries become getGivenAds() = 3.
        emit("adBreakStarted", "adPod" to AdPod(listOf("first", "second", "third")))
        emit("adStarted", "adTitle" to "Spot", "adId" to "ad-7", "adEvent" to AdEvent(Ad(15.0, true)))
        assertEquals(listOf("Spot", "ad-7", 15.0, true, 3), with(adapter) {
            listOf(getTitle(), getResource(), getDuration(), getIsAdSkippable(), getGivenAds())
        })
        // A VAST linear of 20_000 ms becomes a duration of 20.0 s, replacing the IMA ad's 15.0.
        emit("adStarted", "vastLinear" to Linear(20_000))
        assertEquals(20.0, adapter.getDuration())
        // The five breaks share four distinct offsets. getGivenBreaks is 4, and getBreaksTime
        // sorts them: "start" 0, "00:01:30.500" 90 (the fraction is dropped), "00:05:00.000" 300,
        // and "end" as the player's duration 600_000.
        emit("adDataReady", "vmapResponse" to VMAP(listOf(AdBreak("start"), AdBreak("00:05:00.000"),
            AdBreak("00:05:00.000"), AdBreak("00:01:30.500"), AdBreak("end"))))
        assertEquals(4, adapter.getGivenBreaks())
        assertEquals(listOf(0L, 90L, 300L, 600_000L), adapter.getBreaksTime())
        assertEquals(listOf("Brightcove", "7.3.9"), listOf(adapter.getPlayerName(), adapter.getAdapterVersion()))
    }

    @Test
    fun `the ad id comes from adId before adTagUrl`() {
        emit("adStarted", "adId" to "ad-1", "adTagUrl" to "https://ads/tag")
        assertEquals("ad-1", adapter.getResource())
        // Without adId, the second ad's resource falls back to adTagUrl instead of keeping "ad-1".
        emit("adStarted", "adTagUrl" to "https://ads/tag")
        assertEquals("https://ads/tag", adapter.getResource())
    }

    @Test
    fun `an IMA ad error is a fatal error`() {
        emit("adStarted")
        // The message is built as "<type> error: <code> <message>", and the code is the numeric
        // 400 of VIDEO_PLAY_ERROR, as a string.
        emit("adError", "error" to AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "decoder died"))
        // events[0] is the "start" from adStarted, so the error is the second event.
        val (name, args) = adapter.events[1]
        assertEquals(listOf("fatalError", "PLAY error: VIDEO_PLAY_ERROR decoder died", "400"), listOf(name, args["message"], args["code"]))
        assertTrue(args["metadata"].toString().contains("decoder died"))
        // A fatal error ends the view through the base's fireStop, so "stop" comes last.
        assertEquals("stop", names().last())
    }
}
