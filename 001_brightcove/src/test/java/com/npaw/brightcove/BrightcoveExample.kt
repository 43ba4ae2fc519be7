/*
 * Runs one session in order: content metadata, play, engagement data, pause and resume, seek and
 * buffer, then an ad break whose values are printed while the ad runs. A VMAP response, a
 * non-fatal error and completion follow, then the adapters' event lists and break pattern are
 * printed, and finally the display's factory is swapped for the balancer's.
 */
package com.npaw.brightcove

import com.brightcove.iab.vmap.AdBreak
import com.brightcove.iab.vmap.VMAP
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.model.Source
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.ad.AdPod
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.npaw.balancer.NPAWBalancer
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the host's part: creates both adapters on a player and drives one made-up session through the
 * player's events, then prints what each adapter reported. Started by the README's example command;
 * it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class BrightcoveExample {
    @Test
    fun session() {
        val display = ExoPlayerVideoDisplayComponent()
        // The same display is set as videoDisplay and later given the balancer, so isLive and the
        // factory swap use one object.
        val player = BaseVideoView().apply { duration = 90_000; videoDisplay = display }
        val adapter = BrightcoveAdapter(player)
        val adAdapter = BrightcoveAdAdapter(player)
        val emitter = player.eventEmitter
        val source = Source("https://media.example/movie/master.m3u8", 3_000_000)

        emitter.emit("version", mapOf("buildVersion" to "8.4.0"))
        emitter.emit("didSetSource", mapOf("source" to source))
        emitter.emit("didPlay", mapOf("video" to Video(mapOf("name" to "Example movie", "duration" to 90_000))))
        emitter.emit("play")
        // A playhead of 1_200 ms reads as 1.2 s.
        emitter.emit("progress", mapOf("source" to source, "duration" to 90_000L, "playheadPosition" to 1_200))
        emitter.emit("analyticsVideoEngagement", mapOf<String, Any>("renditionIndicatedBps" to 2_400_000, "renditionWidth" to 1280,
            "renditionHeight" to 720, "measuredBps" to 8_000_000L, "mediaBytesTransferred" to 1_500_000L))
        emitter.emit("analyticsVideoEngagement", mapOf<String, Any>("renditionIndicatedBps" to 128_000,
            "renditionMimeType" to "audio/mp4", "measuredBps" to 900_000L, "mediaBytesTransferred" to 200_000L))
        emitter.emit("pause")
        emitter.emit("didResumeContent")
        emitter.emit("seekTo")
        emitter.emit("bufferingStarted")
        emitter.emit("bufferingCompleted")

        // One pod entry gives givenAds = 1.
        emitter.emit("adBreakStarted", mapOf("adPod" to AdPod(listOf("only ad"))))
        emitter.emit("adStarted", mapOf("adTitle" to "Example ad", "adId" to "ad-42", "adEvent" to AdEvent(Ad(1.0, true))))
        // Four steps 250 ms apart take about a second, the ad's 1.0 s length, leaving time for
        // quartiles. Ad values are printed before adCompleted, which clears them.
        for (position in 250..1000 step 250) {
            emitter.emit("adProgress", mapOf("playheadPosition" to position))
            Thread.sleep(250)
        }
        printValues(adAdapter)
        emitter.emit("adCompleted")
        emitter.emit("adBreakCompleted")
        // Four distinct offsets sort to 0, 30, 60, with "end" as the player's 90_000.
        emitter.emit("adDataReady", mapOf("vmapResponse" to VMAP(listOf(AdBreak("start"), AdBreak("00:01:00.000"),
            AdBreak("00:00:30.000"), AdBreak("end")))))
        // A plain "error" event is non-fatal, so the view is still open when the content values
        // are printed next.
        emitter.emit("error", mapOf("errorCode" to "HTTP_404", "errorMessage" to "Segment not found", "source" to source))
        printValues(adapter)
        // completed ends the content view.
        emitter.emit("completed")

        println("content adapter reported:")
        adapter.events.forEach { (name, args) -> println("  $name $args") }
        println("ad adapter reported:")
        adAdapter.events.forEach { (name, args) -> println("  $name $args") }
        println("ad breaks: given ${adAdapter.getGivenBreaks()} at ${adAdapter.getBreaksTime()}")

        // No user agent is passed here; the printed factory shows which one was used.
        display.replaceDataSourceFactoryWithBalancer(NPAWBalancer(OkHttpClient()))
        val factory = display.dataSourceFactory as OkHttpDataSourceFactory
        println("balancer: data source factory ${factory.javaClass.simpleName}, user agent ${factory.userAgent}")
    }

    /**
     * Kotlin picks between the two overloads by the argument's static type.
     */
    private fun printValues(adapter: CommonBrightcoveAdapter) = with(adapter) {
        println("content values: title=${getTitle()} duration=${getDuration()} resource=${getResource()} " +
            "bitrate=${getBitrate()} rendition=${getRendition()} throughput=${getThroughput()} " +
            "totalBytes=${getTotalBytes()} playhead=${getPlayhead()} player=${getPlayerName()} " +
            "version=${getPlayerVersion()} adapter=${getAdapterVersion()} isLive=${isLive()}")
    }

    private fun printValues(adapter: CommonBrightcoveAdAdapter) = with(adapter) {
        println("ad values: title=${getTitle()} id=${getResource()} duration=${getDuration()} " +
            "skippable=${getIsAdSkippable()} givenAds=${getGivenAds()} player=${getPlayerName()} " +
            "adapter=${getAdapterVersion()}")
    }
}
