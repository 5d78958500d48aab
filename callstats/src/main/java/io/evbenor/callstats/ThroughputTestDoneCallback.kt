/*
 * Converts data-throughput test results into a ThroughputInformation for the observer; the cast
 * throws for any other type.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.DataThroughputTestResults
import io.evbenor.callstats.observers.TestObserver

internal class ThroughputTestDoneCallback(private val observer: TestObserver) : (Any) -> Unit {

    override fun invoke(data: Any) {
        val testResults = data as DataThroughputTestResults
        observer.onDone(
            ThroughputInformation(
                testResults.throughput,
                0L,
                testResults.RTT,
                0L,
                testResults.backendRTT
            )
        )
    }
}
