/*
 * Reports a failed relay test: logs the reason and calls onFailure with an IceConnectivity read
 * from the shared holders. The reflexive test is never started on this path, so the host slot is
 * set, and relay and reflexive stay null because only their done callbacks fill them.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class RelayConnTestFailureCallback(
  private val measurements: AndroidMeasurements,
  private val observer: TestObserver,
  private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
  private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
  private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>
) : (String) -> Unit {
  override fun invoke(reason: String) {
    measurements.logger.log("Relay Connectivity Failed! reason: $reason")

    observer.onFailure(
      reason,
      IceConnectivity(
        hostConnTestResult.element?.connectivity,
        relayConnTestResult.element?.connectivity,
        reflexiveConnTestResult.element?.connectivity,
      )
    )
  }
}
