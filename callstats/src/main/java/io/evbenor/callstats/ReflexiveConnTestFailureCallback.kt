/*
 * Reports a failed reflexive test: logs the reason and gives onFailure an IceConnectivity read
 * from the shared holders. This runs only after host and relay succeeded, so those slots are set,
 * while the reflexive slot stays null because only the done callback fills it.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class ReflexiveConnTestFailureCallback(
  private val measurements: AndroidMeasurements,
  private val observer: TestObserver,
  private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
  private val relayConnTestResult: Ref.ObjectRef<TestResult?>,
  private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>
) : (String) -> Unit {
  override fun invoke(reason: String) {
    measurements.logger.log("Reflexive Connectivity Failed! reason: $reason")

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
