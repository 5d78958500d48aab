/*
 * Handles a failed reflexive connectivity test by logging the reason and reporting failure to the
 * observer.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class CallStatsMeasurementsReflexiveConnTestFailure(
    private val measurements: CallStatsMeasurements,
    private val testObserver: TestObserver,
    private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
    private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
    private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
) : (String) -> Unit {

    override fun invoke(reason: String) {
        measurements.logger.log("Reflexive Connectivity Failed! reason: $reason")

        // Nothing writes the reflexive holder here, so the failure report carries whatever host,
        // relay and reflexive results the shared holders already contain, and null where a holder
        // is empty.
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
