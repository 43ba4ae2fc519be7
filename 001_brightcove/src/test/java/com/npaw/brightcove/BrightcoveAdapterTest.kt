/*
 * Drives BrightcoveAdapter, the content adapter, through player events and checks the reported
 * event sequence and the getter values. The tests cover the view lifecycle, what is ignored inside
 * ad breaks, delayed buffer detection, error mapping, rendition and throughput sums, and resets on
 * stop or a video change.
 */
package com.npaw.brightcove

import android.os.SystemClock
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.model.Source
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.brightcove.player.view.BrightcoveMediaController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrightcoveAdapterTest {
    private val player = BaseVideoView()
    private val adapter = BrightcoveAdapter(player)

    private fun emit(type: String, vararg properties: Pair<String, Any?>) = player.eventEmitter.emit(type, mapOf(*properties))

    private fun names() = adapter.events.map { it.first }

    /**
     * Starts the view with play, then joins it with a progress event.
     */
    private fun joinView() {
        emit("play")
        emit("progress", "playheadPosition" to 500)
    }

    @Test
    fun `player events drive the view lifecycle`() {
        emit("play")
        emit("progress", "playheadPosition" to 100)
        emit("progress", "playheadPosition" to 500)
        emit("pause")
        // didResumeContent after a pause is what reports "resume".
        emit("didResumeContent")
        // The order runs seekBegin, bufferBegin, seekEnd, bufferEnd. Buffering during a seek is
        // reported at once, and its completion ends the seek before the buffer.
        emit("seekTo")
        emit("bufferingStarted")
        emit("bufferingCompleted")
        // Dragging the seek bar also opens a seek. The bufferingCompleted that follows ends it
        // with only seekEnd, as no buffer is open.
        emit("seekbarDraggingStart")
        emit("bufferingCompleted")
        emit("stop")
        // Each of completed, willChangeVideo and activityDestroyed ends the view, adding one
        // start/stop pair.
        for (stop in listOf("completed", "willChangeVideo", "activityDestroyed")) {
            emit("play")
            emit(stop)
        }
        emit("play")
        // unregisterListeners stops the view opened by the play before it, making the fourth pair.
        // The play after it reports nothing, so the listeners are gone.
        adapter.unregisterListeners()
        emit("play")
        assertEquals(listOf("start", "join", "pause", "resume", "seekBegin", "bufferBegin", "seekEnd", "bufferEnd",
            "seekBegin", "seekEnd", "stop") + List(4) { listOf("start", "stop") }.flatten(), names())
    }

    @Test
    fun `reports the content metadata`() {
        // isLive is read from the player's videoDisplay.
        player.videoDisplay = ExoPlayerVideoDisplayComponent().apply { isLive = true }
        // buildVersion feeds the player version "BrightcoveExoPlayer-8.1.0".
        emit("version", "buildVersion" to "8.1.0")
        emit("didSetSource", "source" to Source("https://cdn/movie.m3u8", 1_000_000))
        // Before any engagement data arrives, the bitrate is the source's bitRate.
        assertEquals(1_000_000L, adapter.getBitrate())
        emit("didPlay", "video" to Video(mapOf("name" to "Movie", "duration" to 60_000)))
        // A playhead of 2_500 ms reads as 2.5 s.
        emit("progress", "source" to Source("https://cdn/movie.m3u8"), "playheadPosition" to 2_500)
        assertEquals(2.5, adapter.getPlayhead())
        emit("analyticsVideoEngagement", "renditionIndicatedBps" to 2_000_000, "renditionWidth" to 1920,
            "renditionHeight" to 1080, "measuredBps" to 5_000_000L, "mediaBytesTransferred" to 1_000L)
        emit("analyticsVideoEngagement", "renditionIndicatedBps" to 128_000, "renditionMimeType" to "audio/mp4",
            "measuredBps" to 1_000_000L, "mediaBytesTransferred" to 500L)
        // Once a media controller is set, its seek bar's 12_500 ms wins over the progress
        // playhead, giving 12.5.
        player.brightcoveMediaController = BrightcoveMediaController().apply { brightcoveSeekBar.progress = 12_500 }

        with(adapter) {
            assertEquals(listOf("Movie", 60.0, "https://cdn/movie.m3u8", "1920x1080@2.00Mbps", 6_000_000L, 1_500L, 12.5),
                listOf(getTitle(), getDuration(), getResource(), getRendition(), getThroughput(), getTotalBytes(), getPlayhead()))
            assertEquals(listOf("BrightcoveExoPlayer", "BrightcoveExoPlayer-8.1.0", "7.3.6", true),
                listOf(getPlayerName(), getPlayerVersion(), getAdapterVersion(), isLive()))
        }
    }

    @Test
    fun `reports source and player errors`() {
        // sourceNotFound is fatal, while each "error" event is non-fatal and reported every time.
        // The metadata repeats errorMessage.
        emit("sourceNotFound", "errorCode" to "404", "errorMessage" to "No source")
        emit("error", "errorCode" to "DECODER", "errorMessage" to "Decoder failed")
        emit("error", "errorCode" to "SECOND", "errorMessage" to "Not the first")
        assertEquals(listOf("fatalError" to mapOf("message" to "No source", "code" to "404", "metadata" to "No source"),
            "error" to mapOf("message" to "Decoder failed", "code" to "DECODER", "metadata" to "Decoder failed"),
            "error" to mapOf("message" to "Not the first", "code" to "SECOND", "metadata" to "Not the first")), adapter.events)

        val exoPlayer = BaseVideoView()
        val other = BrightcoveAdapter(exoPlayer)
        // When the event carries a throwable, the message is the throwable's message, the code is
        // its class name, metadata is null, and the error is fatal.
        exoPlayer.eventEmitter.emit("error", mapOf("errorMessage" to "wrapped", "error" to IllegalStateException("Renderer died")))
        assertEquals(listOf("fatalError" to mapOf("message" to "Renderer died", "code" to "java.lang.IllegalStateException",
            "metadata" to null)), other.events)
    }

    @Test
    fun `play pause and stop are ignored inside an ad break`() {
        // Inside an ad break, play is ignored. The view only starts after adBreakCompleted.
        emit("adBreakStarted")
        emit("play")
        emit("adBreakCompleted")
        joinView()
        emit("pause")
        emit("adBreakStarted")
        // A new break blocks didResumeContent, play and stop, so the view stays paused and
        // started.
        emit("didResumeContent")
        emit("play")
        emit("stop")
        assertEquals(listOf("start", "join", "pause"), names())
        // willResumeContent ends the break, so didResumeContent resumes. A pause inside a
        // following break is ignored again.
        emit("willResumeContent")
        emit("didResumeContent")
        emit("adBreakStarted")
        emit("pause")
        assertEquals(listOf("start", "join", "pause", "resume"), names())
    }

    @Test
    fun `buffer begins after 150 ms, at once while seeking, backdated on completion, dropped by a seek`() {
        joinView()
        // bufferingStarted is not reported at once. After 400 ms, past the 150 ms delay,
        // bufferBegin appears.
        emit("bufferingStarted")
        assertEquals(listOf("start", "join"), names())
        Thread.sleep(400)
        assertEquals("bufferBegin", names().last())
        emit("bufferingCompleted")

        emit("bufferingStarted")
        // SystemClock.sleep moves elapsedRealtime, the clock the base times buffers with, by
        // exactly 100 ms. A buffer shorter than the delay is reported at completion as bufferBegin
        // then bufferEnd, backdated to its real start, so bufferDuration is 100.
        SystemClock.sleep(100)
        emit("bufferingCompleted")
        assertEquals("bufferEnd" to mapOf("bufferDuration" to 100L), adapter.events.last())

        emit("bufferingStarted")
        // A seek within the delay drops the pending buffer, so only seekBegin follows.
        emit("seekTo")
        Thread.sleep(400)
        assertEquals(listOf("bufferBegin", "bufferEnd", "bufferBegin", "bufferEnd", "seekBegin"), names().drop(2))
    }

    @Test
    fun `error codes fall back and 204 is ignored only after start`() {
        // This error is expected to report nothing: the first reported map is the 204 one.
        emit("error", "errorCode" to "500", "errorMessage" to "onLoadError: timeout")
        // Before the view has started, a 204 is fatal. The same event after play is ignored.
        emit("sourceNotFound", "errorCode" to "204", "errorMessage" to "No content")
        // The integer statusCode becomes code "403", message comes from "message", and metadata
        // from "url".
        emit("sourceNotFound", "statusCode" to 403, "message" to "Forbidden", "url" to "https://cdn/a.m3u8")
        // With no code given, the code falls back to the message.
        emit("sourceNotPlayable", "errorMessage" to "Unplayable")
        emit("play")
        emit("sourceNotFound", "errorCode" to "204", "errorMessage" to "No content")
        assertEquals(listOf(mapOf("message" to "No content", "code" to "204", "metadata" to "No content"),
            mapOf("message" to "Forbidden", "code" to "403", "metadata" to "https://cdn/a.m3u8"),
            mapOf("message" to "Unplayable", "code" to "Unplayable", "metadata" to "Unplayable")),
            adapter.events.dropLast(1).map { it.second })
        assertEquals(listOf("fatalError", "fatalError", "fatalError", "start"), names())
    }

    @Test
    fun `audio renditions stay apart and bitrate is null once total bytes are known`() {
        // An audio-only engagement gives a rendition of bitrate alone, "96Kbps".
        emit("analyticsVideoEngagement", "renditionIndicatedBps" to 96_000, "renditionMimeType" to "audio/mp4")
        assertEquals("96Kbps", adapter.getRendition())
        emit("analyticsVideoEngagement", "renditionWidth" to 640, "renditionHeight" to 360, "renditionIndicatedBps" to 800_000)
        // The video rendition is kept apart from the audio one, and the bitrate adds both
        // indicated rates: 800_000 + 96_000 = 896_000.
        assertEquals(listOf("640x360@800Kbps", 896_000L), listOf(adapter.getRendition(), adapter.getBitrate()))
        // Once mediaBytesTransferred is known, getBitrate returns null and total bytes is 10.
        emit("analyticsVideoEngagement", "renditionMimeType" to "audio/mp4", "mediaBytesTransferred" to 10L)
        assertEquals(listOf(null, 10L), listOf(adapter.getBitrate(), adapter.getTotalBytes()))
    }

    @Test
    fun `values reset after stop and after willChangeVideo`() {
        emit("didSetSource", "source" to Source("https://cdn/first.m3u8", 500_000))
        emit("didPlay", "video" to Video(mapOf("name" to "First", "duration" to 10_000)))
        joinView()
        // stop clears title, duration, resource, bitrate and playhead.
        emit("stop")
        with(adapter) {
            assertEquals(listOf(null, null, null, null, null), listOf(getTitle(), getDuration(), getResource(), getBitrate(), getPlayhead()))
        }
        emit("didSetSource", "source" to Source("https://cdn/first.m3u8", 500_000))
        // willChangeVideo takes its title and duration (30_000 ms, or 30.0 s) from nextVideo and
        // clears the resource.
        emit("willChangeVideo", "nextVideo" to Video(mapOf("name" to "Next", "duration" to 30_000)))
        assertEquals(listOf("Next", 30.0, null), listOf(adapter.getTitle(), adapter.getDuration(), adapter.getResource()))
    }
}
