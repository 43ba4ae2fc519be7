// Stand-in for the analytics SDK's repeating timer (com.npaw.core.util.Timer): once started, it calls
// the listener every interval, on its own thread, with the milliseconds since the last tick.
package com.npaw.core.util

import kotlin.concurrent.timer

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {
    fun interface TimerEventListener {
        fun onTimerEvent(delta: Long)
    }

    private var timer: java.util.Timer? = null

    @Synchronized
    fun start() {
        if (timer != null) return
        var lastTick = System.currentTimeMillis()
        timer = timer(daemon = true, initialDelay = intervalMs, period = intervalMs) {
            val now = System.currentTimeMillis()
            listener.onTimerEvent(now - lastTick)
            lastTick = now
        }
    }

    @Synchronized
    fun stop() {
        timer?.cancel()
        timer = null
    }

    fun destroy() = stop()
}
