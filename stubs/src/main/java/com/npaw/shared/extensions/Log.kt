// Stand-in for the analytics SDK's logging (com.npaw.shared.extensions): each part of the SDK hangs its
// Logger on Log; a Logger prints the level, its tag and the message.
package com.npaw.shared.extensions

object Log

class Logger(private val tag: String) {
    fun verbose(message: String) = print("V", message)

    fun debug(message: String) = print("D", message)

    fun warn(message: String) = print("W", message)

    fun error(message: String) = print("E", message)

    private fun print(level: String, message: String) = println("$level/$tag: $message")
}
