/*
 * Turns the Brightcove player's event stream into analytics calls on the base PlayerAdapter. One
 * catch-all listener and one error listener are attached during construction; they map event types
 * to fire* lifecycle calls and cache metadata (resource, title, duration, bitrate, rendition,
 * throughput, bytes) in lastReported fields. The getter overrides answer from those caches,
 * summing video and audio figures where both exist, and fireStop clears them through resetValues
 * so the next view starts from the base defaults. Buffering outside a seek is reported only after
 * a 150 ms timer, back-dated by the wait. While an ad break is flagged, playback events are
 * skipped and the playhead is frozen.
 */
package com.npaw.brightcove

import android.os.SystemClock
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventListener
import com.brightcove.player.model.Source
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.analytics.video.player.exoplayer.handleExoPlayerError
import com.npaw.core.util.StringUtil
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log
import com.npaw.shared.extensions.Logger
import java.util.Timer
import kotlin.concurrent.schedule
import com.npaw.analytics.utils.Log as AnalyticsLog

/**
 * Base adapter for Brightcove players.
 *
 * You must call the [fireStart], [fireStop], [fireResume], [firePause],
 * [fireSeekBegin], [fireSeekEnd], [fireBufferBegin] or [fireBufferEnd] methods
 * in case your implementation of common methods does not cover your use case.
 *
 * @property player the [BaseVideoView] object to monitor.
 */
abstract class CommonBrightcoveAdapter(player: BaseVideoView?) : PlayerAdapter<BaseVideoView>(player) {

    /**
     * Set only by the "version" event; while null, getPlayerVersion returns the bare player name.
     */
    private var lastReportedVersion: String? = null
    /**
     * Every cache starts from the base-class getter, the same values resetValues restores; the
     * audio counterparts are seeded from the matching video getters.
     */
    private var lastReportedResource = super.getResource()
    private var lastReportedBitrate = super.getBitrate()
    private var lastReportedAudioBitrate = super.getBitrate()
    private var lastReportedMediaBytes = super.getTotalBytes()
    private var lastReportedMediaAudioBytes = super.getTotalBytes()
    private var lastReportedThroughput = super.getThroughput()
    private var lastReportedAudioThroughput = super.getThroughput()
    private var lastReportedTitle = super.getTitle()
    private var lastReportedRendition = super.getRendition()
    private var lastReportedAudioRendition = super.getRendition()
    private var lastReportedDuration = super.getDuration()
    /**
     * Protected so subclasses can update it from processPlayheadFromProperties.
     */
    protected var lastReportedPlayhead = super.getPlayhead()

    /**
     * Null until the first fireStart; afterwards it holds codes that reportError drops with only a
     * debug log.
     */
    private var ignoredErrors: MutableList<String>? = null

    /**
     * Tokens returned by eventEmitter.on and handed back to off in unregisterListeners; they stay
     * 0 when the player or emitter is null.
     */
    private var listenerToken = 0
    private var listenerErrorToken = 0

    /**
     * "-1" marks that nothing has been reported yet in this view; reportError skips a code equal
     * to this value.
     */
    private var lastErrorCode = "-1"

    /**
     * A non-null timestamp means buffering began but has not been reported yet;
     * processBufferCancellation clears both fields.
     */
    private var bufferTimer: Timer? = null
    private var bufferTimerTimestamp: Long? = null
    /**
     * Set by adBreakStarted and cleared by willResumeContent, adBreakCompleted or resetValues.
     */
    private var isAdBreak = false

    /**
     * The fields above are initialised first because Kotlin runs initialisers in declaration
     * order, so listeners are live as soon as the constructor returns.
     */
    init {
        registerListeners()
    }

    private val analyticsLogger: Logger
        get() = with(AnalyticsLog) { Log.analytics }

    /**
     * Renders properties as "{ key=value key2=value2 }" for the verbose event log.
     */
    private fun Map<String, Any?>.toFormattedString(): String =
        entries.joinToString(" ", "{ ", " }") { (key, value) -> "$key=$value" }

    /**
     * Final, so subclasses cannot change the event wiring; with a null player only the base
     * registration runs.
     */
    final override fun registerListeners() {
        super.registerListeners()
        val eventEmitter = player?.eventEmitter

        val eventListener = EventListener { event ->
            analyticsLogger.verbose("EventListener event: ${event.type} data: ${event.properties.toFormattedString()}")

            when (event.type) {
                "play" -> {
                    // Outside an ad break each play fires resume and then start, in that order.
                    if (!isAdBreak) {
                        fireResume()
                        fireStart()
                    }
                }
                "stop" -> {
                    if (!isAdBreak) {
                        fireStop()
                    }
                }
                "pause" -> {
                    if (!isAdBreak) {
                        firePause()
                    }
                }
                "seekTo" -> {
                    // A pending delayed buffer is dropped without reporting (sendBuffer false), so
                    // the wait before the seek is not counted as buffering.
                    processBufferCancellation()
                    fireSeekBegin()
                }
                "seekbarDraggingStart" -> {
                    // Starts a seek but, unlike seekTo, leaves any pending buffer timer running.
                    fireSeekBegin()
                }
                "bufferingStarted" -> {
                    if (!isAdBreak) {
                        // During a seek the buffer is reported at once, with no delay.
                        if (flags.isSeeking.get()) {
                            fireBufferBegin()
                        } else {
                            // The old timer is cancelled before being replaced, so at most one
                            // delayed task is pending.
                            bufferTimer?.cancel()
                            bufferTimer = createBufferTimer()
                            // Taken just before scheduling; processBufferCancellation uses it to
                            // back-date the buffer start.
                            bufferTimerTimestamp = SystemClock.elapsedRealtime()
                            // Buffer begin is only reported if buffering lasts longer than the delay
                            bufferTimer?.schedule(150) {
                                // Runs on the timer thread. Example: buffering starts at 1000 ms,
                                // the task runs near 1150 ms, buffer begin fires and its start
                                // time is moved back by about 150 ms.
                                processBufferCancellation(sendBuffer = true)
                            }
                        }
                    }
                }
                "bufferingCompleted" -> {
                    // A timer still pending here is resolved with sendBuffer = true, so buffering
                    // that ended before 150 ms is still reported as a back-dated begin, followed
                    // by the end below.
                    processBufferCancellation(sendBuffer = true)
                    // Both seek end and buffer end are fired on every completion, seek end first.
                    fireSeekEnd()
                    fireBufferEnd()
                }
                "completed" -> {
                    // Goes through the override below, which discards a pending buffer before the
                    // base call.
                    waitForPostRollAndFireStop()
                }
                "progress" -> {
                    // Overwritten on every progress event, to null when the event carries no
                    // source.
                    val source = event.properties["source"] as Source?
                    lastReportedResource = source?.url
                    // Duration is filled only while unknown or zero, and only from a Long in
                    // milliseconds; for example 93500 becomes 93.5 seconds.
                    if (lastReportedDuration == null || lastReportedDuration == 0.0) {
                        (event.properties["duration"] as? Long)?.takeIf { it > 0 }?.let {
                            lastReportedDuration = it / 1000.0
                        }
                    }
                    // Non-positive or missing bitrates keep the previous value.
                    source?.bitRate?.toLong()?.takeIf { it > 0 }?.let { bitrate ->
                        lastReportedBitrate = bitrate
                    }
                    processPlayheadFromProperties(event.properties)
                    // Join is requested on each progress event once the playhead passes 0.1 s;
                    // during an ad break getPlayhead returns the frozen value.
                    getPlayhead()?.takeIf { it > .1 }?.let { fireJoin() }
                }
                "sourceNotFound",
                "sourceNotPlayable" -> {
                    // These two types reach fireFatalError in reportError.
                    reportError(event)
                }
                "version" -> {
                    lastReportedVersion = event.properties["buildVersion"] as String?
                }
                "willChangeVideo" -> {
                    // Stop runs first so resetValues clears the old view, and the title and
                    // duration read below survive into the next view.
                    fireStop()
                    (event.properties["nextVideo"] as Video?).let { video ->
                        lastReportedTitle = video?.getStringProperty("name")

                        // Integer milliseconds to seconds; a missing or non-positive duration
                        // gives null.
                        lastReportedDuration = video?.getIntegerProperty("duration")
                            ?.takeIf { it > 0 }
                            ?.run { this / 1000.0 }
                    }
                }
                "analyticsVideoEngagement" -> {
                    event.properties.let { properties ->
                        val bps = properties["renditionIndicatedBps"] as? Int ?: 0
                        val w = properties["renditionWidth"] as? Int ?: 0
                        val h = properties["renditionHeight"] as? Int ?: 0
                        // A MIME type containing "audio", such as "audio/mp4", routes values into
                        // the audio fields; anything else, including a missing type, goes to
                        // video.
                        val isAudio = properties["renditionMimeType"]
                                ?.let { it as? String }
                                ?.contains("audio") ?: false
                        // A rendition is stored when the bitrate is known or both sides are; for
                        // example 1280x720 with bps 0 still yields one.
                        if (bps > 0 || (w > 0 && h > 0)) {
                            if (isAudio) {
                                lastReportedAudioRendition =
                                    StringUtil.rendition(w, h, bps)
                            } else {
                                lastReportedRendition =
                                    StringUtil.rendition(w, h, bps)
                            }
                        }
                        if (bps > 0) {
                            if (isAudio) {
                                lastReportedAudioBitrate = bps.toLong()
                            } else {
                                lastReportedBitrate = bps.toLong()
                            }
                        }
                        // containsKey is used, so a present value that is not a Long sets the
                        // field to null and clears the earlier figure.
                        if (properties.containsKey("measuredBps")) {
                            if (isAudio) {
                                lastReportedAudioThroughput = properties["measuredBps"] as? Long
                            } else {
                                lastReportedThroughput = properties["measuredBps"] as? Long
                            }
                        }
                        if (properties.containsKey("mediaBytesTransferred")) {
                            if (isAudio) {
                                lastReportedMediaAudioBytes = properties["mediaBytesTransferred"] as? Long
                            } else {
                                lastReportedMediaBytes = properties["mediaBytesTransferred"] as? Long
                            }
                        }
                    }
                }
                "didSetSource" -> {
                    // Same resource and bitrate handling as the progress event.
                    val source = event.properties["source"] as Source?
                    lastReportedResource = source?.url
                    source?.bitRate?.toLong()?.takeIf { it > 0 }?.let { bitrate ->
                        lastReportedBitrate = bitrate
                    }
                }
                "didPlay" -> {
                    (event.properties["video"] as Video?)?.let { video ->
                        if (lastReportedTitle == null) {
                            lastReportedTitle = video.getStringProperty("name")
                        }
                        if (lastReportedDuration == null) {
                            lastReportedDuration = video.getIntegerProperty("duration")
                                ?.takeIf { it > 0 }
                                ?.run { this / 1000.0 }
                        }
                    }
                    (event.properties["source"] as Source?)?.let { source ->
                        if (lastReportedResource == null) {
                            lastReportedResource = source.url
                        }
                        // The check is for null only, so a cached bitrate is kept here even when
                        // the source reports another.
                        if (lastReportedBitrate == null) {
                            source.bitRate?.toLong()?.takeIf { it > 0 }?.let { bitrate ->
                                lastReportedBitrate = bitrate
                            }
                        }
                    }
                }
                "didResumeContent" -> {
                    // Ignored while the ad flag is set; willResumeContent clears it first when
                    // that event comes earlier.
                    if (!isAdBreak) fireResume()
                }
                "willResumeContent" -> {
                    // Clearing the flag here lets the following didResumeContent fire resume.
                    isAdBreak = false
                }
                "adBreakStarted" -> {
                    isAdBreak = true
                }
                "adBreakCompleted" -> {
                    isAdBreak = false
                }
                "activityDestroyed" -> {
                    // The view ends when the hosting activity is destroyed.
                    fireStop()
                }
                else -> {}
            }
        }

        // Handles only "error" events; the catch-all listener has no error branch.
        val eventErrorListener = EventListener { event ->
            when (event.type) {
                "error" -> {
                    // A missing message becomes "null" through toString; errors whose message
                    // starts with "onLoadError" are never reported.
                    if (!event.properties["errorMessage"].toString().startsWith("onLoadError")) {
                        reportError(event)
                    }
                }
            }
        }
        // "*" subscribes the main listener to every event type.
        eventEmitter?.on("*", eventListener)?.let { listenerToken = it }
        // Every "error" event is handled here; the "*" listener has no "error" branch.
        eventEmitter?.on("error", eventErrorListener)?.let { listenerErrorToken = it }
    }

    /**
     * Called on each progress event with that event's properties, before the join check reads the
     * playhead.
     */
    protected abstract fun processPlayheadFromProperties(properties: Map<String, Any?>)

    /**
     * Sums video and audio bytes, each null counted as 0; for example 3000 + 500 gives 3500, and a
     * total of 0 gives null.
     */
    override fun getTotalBytes(): Long? {
        return ((lastReportedMediaBytes ?: 0L) + (lastReportedMediaAudioBytes ?: 0L)).takeIf { it > 0 }
    }

    /**
     * Synchronized because the timer thread and the player's event thread both call it.
     */
    @Synchronized
    internal fun processBufferCancellation(sendBuffer: Boolean = false) {
        bufferTimerTimestamp?.let { timestamp ->
            if (!flagsState.isBuffering && sendBuffer && !isDelayedStopActive) {
                val deltaTime = SystemClock.elapsedRealtime() - timestamp
                fireBufferBegin()
                // The start is moved only if fireBufferBegin actually set buffering; for example a
                // start of 5150 with a 150 ms delta becomes 5000.
                if (flagsState.isBuffering) {
                    chronos.buffer.startTime?.let { startTime ->
                        chronos.buffer.startTime = startTime - deltaTime
                    }
                }
            }
            // Cleared in every case, so a timer task running after cancellation finds nothing to
            // report.
            bufferTimerTimestamp = null
        }
        bufferTimer?.cancel()
        bufferTimer = null
    }

    private fun createBufferTimer(): Timer {
        // A fresh non-daemon timer each time, since a cancelled Timer cannot schedule new tasks.
        return Timer("BufferBeginTask", false)
    }

    override fun unregisterListeners() {
        // A pending buffer is discarded before the listeners are removed.
        processBufferCancellation()
        player?.eventEmitter?.off("*", listenerToken)
        player?.eventEmitter?.off("error", listenerErrorToken)
        super.unregisterListeners()
    }

    override fun fireStart(params: Map<String, String>?) {
        super.fireStart(params)
        // Each start resets the ignored list to the single code "204".
        ignoredErrors = ArrayList(1)
        ignoredErrors?.add("204")
    }

    override fun fireStop(params: Map<String, String>?) {
        // Order: drop the pending buffer, stop in the base, then clear the caches for the next
        // view.
        processBufferCancellation()
        super.fireStop(params)
        resetValues()
    }

    override fun waitForPostRollAndFireStop(params: Map<String, String>?) {
        processBufferCancellation()
        super.waitForPostRollAndFireStop(params)
    }

    private fun reportError(event: Event) {
        // The resource is updated even when the error is then ignored.
        val source = event.properties["source"] as Source?
        lastReportedResource = source?.url

        // A missing key yields null, whose toString is "null", hence the comparisons with
        // NULL_STRING; statusCode is the fallback.
        var code = event.properties["errorCode"].toString()
        if (code == NULL_STRING) {
            code = event.properties["statusCode"].toString()
        }
        // Ignored codes are checked before any other handling, so they never reach the ExoPlayer
        // path.
        ignoredErrors?.takeIf { it.contains(code) }?.let {
            analyticsLogger.debug("Brightcove: Ignoring error $code")
            return
        }

        // Without errorMessage, the message comes from "message" and the metadata from "url"; with
        // it, both use errorMessage.
        val msg = if (event.properties["errorMessage"].toString() == NULL_STRING) event.properties["message"].toString() else event.properties["errorMessage"].toString()
        val metadata = if (event.properties["errorMessage"].toString() == NULL_STRING) event.properties["url"].toString() else event.properties["errorMessage"].toString()

        // A blank, "null" or "-1" code is replaced by the message text.
        if (code.isBlank() || code == NULL_STRING || code == "-1") code = msg

        try {
            // An attached Exception is handed to handleExoPlayerError and ends processing;
            // NoClassDefFoundError is caught for apps running without ExoPlayer classes.
            val exception = event.properties["error"] as? Exception
            exception?.let {
                handleExoPlayerError(it)
                return
            }
        } catch (e: NoClassDefFoundError) {
            analyticsLogger.debug("Brightcove: Could not handle error as an ExoPlayer error: Not using ExoPlayer.")
        } catch (e: Exception) {
            analyticsLogger.debug("Brightcove: Could not handle error as an ExoPlayer error: $e.")
        }

        // The error is dropped if the code, message or metadata is the string "null".
        // A code equal to the last one reported in this view is dropped too.
        if (code != NULL_STRING && msg != NULL_STRING && metadata != NULL_STRING && lastErrorCode != code) {
            lastErrorCode = code
            // Source errors are fatal; every other type is reported as a non-fatal error.
            when (event.type) {
                "sourceNotFound", "sourceNotPlayable" -> fireFatalError(msg, code, metadata)
                else -> fireError(msg, code, metadata)
            }
        }
    }

    /**
     * Returns the [player][BaseVideoView]'s complete version:
     * ```
     * [player type]-[player's specific version]
     * ```
     */
    open fun getPlayerVersion(): String {
        // For example, buildVersion X with an ExoPlayer display gives "BrightcoveExoPlayer-X".
        var version = getPlayerName()
        if (lastReportedVersion != null) {
            version = "$version-$lastReportedVersion"
        }
        return version
    }

    /**
     * Returns the current adapter object version number.
     */
    open fun getAdapterVersion() = "7.3.6"

    /**
     * Returns the player's playhead, in seconds.
     */
    override fun getPlayhead(): Double? {
        // During an ad break the cached value is returned unchanged; otherwise the seek bar's
        // millisecond progress is used, e.g. 45250 becomes 45.25, falling back to the cache when
        // the controller or seek bar is null.
        if (!isAdBreak) {
            player?.run {
                lastReportedPlayhead = brightcoveMediaController
                    ?.brightcoveSeekBar
                    ?.progress
                    ?.run { toDouble() / 1000 }
                    ?: lastReportedPlayhead
            }
        }
        return lastReportedPlayhead
    }

    open fun resetPlayhead() {
        // Sets 0.0 directly instead of the base default that resetValues uses.
        lastReportedPlayhead = 0.0
    }

    override fun getDuration(): Double? {
        return lastReportedDuration
    }

    override fun getBitrate(): Long? {
        // Returns null whenever a byte count exists; otherwise video plus audio bitrate, null when
        // the sum is not positive.
        return if (getTotalBytes() != null) null else ((lastReportedBitrate ?: 0L) + (lastReportedAudioBitrate ?: 0L)).takeIf { it > 0 }
    }

    override fun getThroughput(): Long? {
        // Video plus audio throughput, each null counted as 0; a zero total gives null.
        return ((lastReportedThroughput ?: 0L) + (lastReportedAudioThroughput ?: 0L)).takeIf { it > 0 }
    }

    override fun getTitle(): String? {
        return lastReportedTitle
    }

    /**
     * Returns the player's current resource URL.
     */
    override fun getResource(): String? {
        return lastReportedResource
    }

    override fun getRendition(): String? {
        // The video rendition is preferred; audio only when no video rendition is cached.
        return lastReportedRendition ?: lastReportedAudioRendition
    }

    open fun isLive(): Boolean? {
        // The live flag is read on the player's handler thread; the result is null when the player
        // or display is null.
        return TaskUtil.runSyncIn(player?.handler) {
            player?.run { videoDisplay?.isLive }
        } as Boolean?
    }

    private fun resetValues() {
        // Besides restoring the defaults it drops any pending buffer, clears the ad flag and
        // re-allows every error code.
        processBufferCancellation()
        lastReportedResource = super.getResource()
        lastReportedBitrate = super.getBitrate()
        lastReportedAudioBitrate = super.getBitrate()
        lastReportedThroughput = super.getThroughput()
        lastReportedAudioThroughput = super.getThroughput()
        lastReportedTitle = super.getTitle()
        lastReportedRendition = super.getRendition()
        lastReportedAudioRendition = super.getRendition()
        lastReportedDuration = super.getDuration()
        lastReportedPlayhead = super.getPlayhead()
        lastReportedMediaBytes = super.getTotalBytes()
        lastReportedMediaAudioBytes = super.getTotalBytes()
        isAdBreak = false
        lastErrorCode = "-1"
    }

    /**
     * Returns the player's specific name.
     */
    open fun getPlayerName(): String {
        // The name depends only on whether the display component is the ExoPlayer one.
        return if (player?.videoDisplay is ExoPlayerVideoDisplayComponent) "BrightcoveExoPlayer" else "BrightcoveMediaPlayer"
    }

    companion object {
        /**
         * The text that toString yields for a null property value.
         */
        private const val NULL_STRING = "null"
    }
}
