/*
 * Wraps a plain result callback as a suspend function, passing each result through unchanged.
 */
package io.evbenor.callstats

internal class CallStatsMeasurementsReflexiveDoneSuspend(
    private val callback: (Any) -> Unit,
) : suspend (Any) -> Unit {

    override suspend fun invoke(result: Any) {
        callback(result)
    }
}
