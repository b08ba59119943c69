// Stand-in for the analytics plugin's logging: each logger writes one line per message, with its
// level and tag, to standard error.
package com.npaw.shared.extensions

class Logger(private val tag: String) {
    fun error(message: String) = write("E", message)
    fun warn(message: String) = write("W", message)
    fun debug(message: String) = write("D", message)
    fun verbose(message: String) = write("V", message)

    private fun write(level: String, message: String) = System.err.println("$level/$tag: $message")
}

/**
 * Holder of the loggers, which the plugin's parts add to it as extension properties.
 */
object Log
