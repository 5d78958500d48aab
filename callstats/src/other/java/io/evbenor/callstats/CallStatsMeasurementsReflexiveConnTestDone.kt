/*
 * Handles a completed reflexive connectivity test by storing its result in the holder shared with
 * the other callbacks and logging completion. It then reports success to the observer with the
 * host, relay and reflexive connectivity, any of which is null if its holder was never set.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class CallStatsMeasurementsReflexiveConnTestDone(
    private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
    private val measurements: CallStatsMeasurements,
    private val testObserver: TestObserver,
    private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
    private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
) : (Any) -> Unit {

    override fun invoke(reflexiveTestResult: Any) {
        // The cast throws if the result is not a TestResult, before anything is logged.
        reflexiveConnTestResult.element = reflexiveTestResult as TestResult
        measurements.logger.log("Reflexive Connectivity Done!")

        testObserver.onDone(
            IceConnectivity(
                hostConnTestResult.element?.connectivity,
                relayConnTestResult.element?.connectivity,
                reflexiveConnTestResult.element?.connectivity
            )
        )
    }
}
