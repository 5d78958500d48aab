/*
 * Handles a failed relay connectivity test by logging the reason and reporting failure to the
 * observer with the results the shared holders currently contain. The reflexive test is not
 * started on this path, so its entry is whatever that holder already held.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class CallStatsMeasurementsRelayConnTestFailure(
    private val measurements: CallStatsMeasurements,
    private val testObserver: TestObserver,
    private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
    private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
    private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
) : suspend (String) -> Unit {

    override suspend fun invoke(reason: String) {
        measurements.logger.log("Relay Connectivity Failed! reason: $reason")

        testObserver.onFailure(
            reason,
            IceConnectivity(
                hostConnTestResult.element?.connectivity,
                relayConnTestResult.element?.connectivity,
                reflexiveConnTestResult.element?.connectivity
            )
        )
    }
}
