/*
 * Wraps a plain string callback as a suspend function, passing each reason through unchanged.
 */
package io.evbenor.callstats

internal class CallStatsMeasurementsHostConnSuspend(
    private val callback: (String) -> Unit,
) : suspend (String) -> Unit {

    override suspend fun invoke(reason: String) {
        callback(reason)
    }
}
