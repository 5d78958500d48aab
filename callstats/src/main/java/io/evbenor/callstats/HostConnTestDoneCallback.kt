/*
 * Runs when the host connectivity test succeeds: stores its result in the shared host holder,
 * logs, then builds the relay-stage done and failure callbacks and starts the relay test. All
 * three stages pass the same three Ref holders along, so whichever stage reports last can read
 * every earlier result.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.tests.RelayConnectivityTest
import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection

internal class HostConnTestDoneCallback(
  private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
  private val measurements: AndroidMeasurements,
  private val config: PeerConnection.RTCConfiguration,
  private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
  private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
  private val observer: TestObserver
) : (Any) -> Unit {
  override fun invoke(hostTestResult: Any) {
    // The cast throws ClassCastException for anything but a TestResult, so the test calling this
    // must pass one despite the Any parameter.
    hostConnTestResult.element =
      hostTestResult as TestResult
    measurements.logger.log("Host Connectivity Done!")

    val onRelayConnTestDone =
      RelayConnTestDoneCallback(
        relayConnTestResult,
        measurements,
        config,
        reflexiveConnTestResult,
        observer,
        hostConnTestResult
      )
    val onRelayConnTestFailure =
      RelayConnTestFailureCallback(
        measurements,
        observer,
        hostConnTestResult,
        relayConnTestResult,
        reflexiveConnTestResult
      )
    val relayConnTest =
      RelayConnectivityTest(
        config,
        measurements.context,
        measurements.provider,
        onRelayConnTestDone,
        onRelayConnTestFailure,
      )
    relayConnTest.start(7000L)
  }
}
