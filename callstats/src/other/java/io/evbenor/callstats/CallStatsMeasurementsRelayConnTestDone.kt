/*
 * Runs once the relay connectivity test succeeds: it stores and logs the relay result, then chains
 * the reflexive connectivity test. Both reflexive callbacks get the same holder objects, so
 * results written by earlier and later stages are visible when either one reports to the observer.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.tests.ReflexiveConnectivityTest
import io.evbenor.webrtc.RtcConfiguration
import kotlin.jvm.internal.Ref

internal class CallStatsMeasurementsRelayConnTestDone(
    private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
    private val measurements: CallStatsMeasurements,
    private val config: RtcConfiguration,
    private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
    private val testObserver: TestObserver,
    private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(relayTestResult: Any?) {
        // The result must be a non-null TestResult, or this cast throws before anything is logged
        // or the next test is started.
        relayConnTestResult.element = relayTestResult as TestResult

        measurements.logger.log("Relay Connectivity Done!")

        // Run Reflexive Connectivity Tests
        val onReflexiveConnTestDone = CallStatsMeasurementsReflexiveConnTestDone(
            reflexiveConnTestResult,
            measurements,
            testObserver,
            hostConnTestResult,
            relayConnTestResult
        )

        // The failure handler takes the holders in a different constructor order than the done
        // handler, so each argument list must match its own class's parameters.
        val onReflexiveConnTestFailure = CallStatsMeasurementsReflexiveConnTestFailure(
            measurements,
            testObserver,
            hostConnTestResult,
            relayConnTestResult,
            reflexiveConnTestResult
        )

        // The plain callbacks are wrapped in suspend adapters before being handed to the test,
        // along with the provider and coroutine scope taken from the measurements.
        val reflexiveConnTest = ReflexiveConnectivityTest(
            config,
            measurements.provider,
            CallStatsMeasurementsReflexiveDoneSuspend(onReflexiveConnTestDone),
            CallStatsMeasurementsReflexiveFailureSuspend(onReflexiveConnTestFailure),
            measurements.coroutineScope
        )

        reflexiveConnTest.start(7000)
    }
}
