/*
 * Handles completion of the throughput half of a network quality test. It stores the throughput
 * result in a shared holder, and once the connectivity result is also present, it reports both to
 * the observer as one NetworkQualityInformation.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class NetworkQualityThroughputDoneCallback(
    private val throughputTestResult: Ref.ObjectRef<ThroughputInformation?>,
    private val connTestResult: Ref.ObjectRef<IceConnectivity?>,
    private val observer: TestObserver
) : (Any) -> Unit {

    // Locks the connectivity holder, as the connectivity callback does.
    override fun invoke(data: Any): Unit = synchronized(connTestResult) {
        // The cast throws ClassCastException for any other type before the observer is reached.
        throughputTestResult.element = data as ThroughputInformation
        // Report only once both the connectivity and the throughput results are available
        if (connTestResult.element != null && throughputTestResult.element != null) {
            // Every invocation with connectivity already set reports again, so a repeated result
            // produces a second onDone.
            observer.onDone(
                NetworkQualityInformation(
                    connTestResult.element!!,
                    throughputTestResult.element!!.throughput,
                    throughputTestResult.element!!.fractionLoss,
                    throughputTestResult.element!!.RTT,
                    throughputTestResult.element!!.jitter,
                    throughputTestResult.element!!.backendRTT
                )
            )
        }
    }
}
