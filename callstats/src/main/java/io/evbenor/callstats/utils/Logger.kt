/*
 * Prints tagged lines to standard output. Only logDebug checks the debug flag; log and logError
 * always print.
 */
package io.evbenor.callstats.utils

class Logger(
    private val debug: Boolean
) {
    fun log(content: String) {
        println("CALLSTATS: $content")
    }

    fun logDebug(content: String) {
        if (debug) {
            println("CALLSTATS-DEBUG: $content")
        }
    }

    fun logError(content: String) {
        println("CALLSTATS-ERROR: $content")
    }
}
