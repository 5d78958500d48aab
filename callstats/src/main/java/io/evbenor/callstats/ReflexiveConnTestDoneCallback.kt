/*
 * Last success step of the host, relay and reflexive chain: stores the reflexive result in its
 * shared holder, logs, and reports one IceConnectivity built from all three holders to the
 * observer's onDone.
 */
package io.evbenor.callstats

import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

internal class ReflexiveConnTestDoneCallback(
  private val reflexiveConnTestResult: Ref.ObjectRef<TestResult?>,
  private val measurements: AndroidMeasurements,
  private val observer: TestObserver,
  private val hostConnTestResult: Ref.ObjectRef<TestResult?>,
  private val relayConnTestResult: Ref.ObjectRef<TestResult?>
) : (Any) -> Unit {
  override fun invoke(reflexiveTestResult: Any) {
    reflexiveConnTestResult.element = reflexiveTestResult as TestResult
    measurements.logger.log("Reflexive Connectivity Done!")

    // Safe calls turn an empty holder into a null slot instead of an exception, so a stage that
    // stored nothing yields null for its connectivity.
    observer.onDone(
      IceConnectivity(
        hostConnTestResult.element?.connectivity,
        relayConnTestResult.element?.connectivity,
        reflexiveConnTestResult.element?.connectivity,
      )
    )
  }
}
