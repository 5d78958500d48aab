/*
 * Second step of the chain: stores the relay result, logs, then builds the reflexive-stage done
 * and failure callbacks over the same host, relay and reflexive holders and starts the reflexive
 * test. Sharing these holders is what lets the final callbacks report all three results; new,
 * empty holders here would leave the host and relay slots null.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.tests.ReflexiveConnectivityTest
import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection

internal class RelayConnTestDoneCallback(
  private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
  private val measurements: AndroidMeasurements,
  private val config: PeerConnection.RTCConfiguration,
  private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
  private val observer: TestObserver,
  private val hostConnTestResult: Ref.ObjectRef<TestResult?>
) : (Any) -> Unit {
  override fun invoke(relayTestResult: Any) {
    relayConnTestResult.element = relayTestResult as TestResult
    measurements.logger.log("Relay Connectivity Done!")

    val onReflexiveConnTestDone =
      ReflexiveConnTestDoneCallback(
        reflexiveConnTestResult,
        measurements,
        observer,
        hostConnTestResult,
        relayConnTestResult
      )
    // The holders themselves are passed, not their current values, so the failure report reads
    // whatever is stored when it actually fires.
    val onReflexiveConnTestFailure =
      ReflexiveConnTestFailureCallback(
        measurements,
        observer,
        hostConnTestResult,
        relayConnTestResult,
        reflexiveConnTestResult
      )
    val reflexiveConnTest =
      ReflexiveConnectivityTest(
        config,
        measurements.context,
        measurements.provider,
        onReflexiveConnTestDone,
        onReflexiveConnTestFailure,
      )
    reflexiveConnTest.start(7000L)
  }
}
