/*
 * Wraps a plain string callback as a suspend failure handler, forwarding each reason unchanged.
 */
package io.evbenor.callstats

internal class CallStatsMeasurementsReflexiveFailureSuspend(
    private val callback: (String) -> Unit,
) : suspend (String) -> Unit {

    override suspend fun invoke(reason: String) {
        callback(reason)
    }
}
