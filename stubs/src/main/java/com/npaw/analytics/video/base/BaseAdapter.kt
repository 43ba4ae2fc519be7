// Stand-in for the analytics SDK's adapter base (com.npaw.analytics.video), written from the adapters'
// calls: it applies the view rules to their fire* calls and keeps, in order, every event that passes
// them with its arguments in [events], where the host reads what was reported.
package com.npaw.analytics.video.base

import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

open class BaseAdapter<T>(val player: T?) {
    class Flags {
        val isSeeking = AtomicBoolean(false)
    }

    class FlagsState {
        var isStarted = false
        var isJoined = false
        var isPaused = false
        var isBuffering = false
    }

    class Chrono {
        var startTime: Long? = null
    }

    class Chronos {
        val buffer = Chrono()
    }

    val flags = Flags()
    val flagsState = FlagsState()
    val chronos = Chronos()
    var isDelayedStopActive = false
        private set

    /** Each reported event's name and arguments, in the order they were reported. */
    val events: MutableList<Pair<String, Map<String, Any?>>> = CopyOnWriteArrayList()

    protected fun report(name: String, params: Map<String, Any?>?) {
        events += name to (params ?: emptyMap())
    }

    /** Called by the host when it starts listening to the player; the base itself never calls it. */
    open fun registerListeners() {}

    /** Called by the host when it stops listening: the view ends. */
    open fun unregisterListeners() = fireStop()

    open fun getTitle(): String? = null
    open fun getResource(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getDuration(): Double? = null

    @Synchronized
    open fun fireStart(params: Map<String, String>? = null) {
        if (flagsState.isStarted) return
        flagsState.isStarted = true
        report("start", params)
    }

    @Synchronized
    open fun fireJoin(params: Map<String, String>? = null) {
        if (!flagsState.isStarted || flagsState.isJoined) return
        flagsState.isJoined = true
        report("join", params)
    }

    @Synchronized
    open fun firePause(params: Map<String, String>? = null) {
        if (!flagsState.isJoined || flagsState.isPaused) return
        flagsState.isPaused = true
        report("pause", params)
    }

    @Synchronized
    open fun fireResume(params: Map<String, String>? = null) {
        if (!flagsState.isPaused) return
        flagsState.isPaused = false
        report("resume", params)
    }

    @Synchronized
    open fun fireSeekBegin(params: Map<String, String>? = null) {
        if (flagsState.isJoined && !flags.isSeeking.getAndSet(true)) report("seekBegin", params)
    }

    @Synchronized
    open fun fireSeekEnd(params: Map<String, String>? = null) {
        if (flags.isSeeking.getAndSet(false)) report("seekEnd", params)
    }

    @Synchronized
    open fun fireBufferBegin(params: Map<String, String>? = null) {
        if (!flagsState.isJoined || flagsState.isBuffering) return
        flagsState.isBuffering = true
        chronos.buffer.startTime = SystemClock.elapsedRealtime()
        report("bufferBegin", params)
    }

    /** Reports the buffer's length in ms, from [Chrono.startTime] as the adapter left it. */
    @Synchronized
    open fun fireBufferEnd(params: Map<String, String>? = null) {
        if (!flagsState.isBuffering) return
        flagsState.isBuffering = false
        val duration = SystemClock.elapsedRealtime() - (chronos.buffer.startTime ?: 0)
        chronos.buffer.startTime = null
        report("bufferEnd", (params ?: emptyMap()) + ("bufferDuration" to duration))
    }

    @Synchronized
    open fun fireStop(params: Map<String, String>? = null) {
        if (!flagsState.isStarted) return
        report("stop", params)
        flagsState.isStarted = false
        flagsState.isJoined = false
        flagsState.isPaused = false
        flagsState.isBuffering = false
        flags.isSeeking.set(false)
        chronos.buffer.startTime = null
    }

    /** No post-roll is awaited here: the view stops at once. */
    @Synchronized
    open fun waitForPostRollAndFireStop(params: Map<String, String>? = null) {
        isDelayedStopActive = true
        fireStop(params)
        isDelayedStopActive = false
    }

    fun fireError(message: String?, code: String?, metadata: String?) =
        report("error", mapOf("message" to message, "code" to code, "metadata" to metadata))

    /** Reports the error, then ends the view. */
    @Synchronized
    fun fireFatalError(message: String?, code: String?, metadata: String?) {
        report("fatalError", mapOf("message" to message, "code" to code, "metadata" to metadata))
        fireStop()
    }
}
