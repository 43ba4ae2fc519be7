// Stand-in for the analytics SDK's thread helpers (com.npaw.core.util.thread.TaskUtil).
package com.npaw.core.util.thread

import android.os.Handler
import java.util.concurrent.FutureTask

object TaskUtil {
    /** Runs [block] on the handler's thread, waits for it and returns its result. */
    fun <T> runSyncIn(handler: Handler?, block: () -> T): T {
        if (handler == null || handler.looper.thread == Thread.currentThread()) return block()
        val task = FutureTask(block)
        handler.post(task)
        return task.get()
    }
}
