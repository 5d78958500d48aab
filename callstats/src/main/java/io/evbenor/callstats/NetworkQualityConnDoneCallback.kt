package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver
import kotlin.jvm.internal.Ref

/**
 * Reports only once both connectivity and throughput are present, so whichever of the two finishes
 * second triggers onDone. Both callbacks lock the shared connectivity holder, so two tests ending
 * at once on different threads still report once.
 */
internal class NetworkQualityConnDoneCallback(
  private val connTestResult: Ref.ObjectRef<IceConnectivity?>,
  private val throughputTestResult: Ref.ObjectRef<ThroughputInformation?>,
  private val observer: TestObserver
) : (Any) -> Unit {
  override fun invoke(data: Any): Unit = synchronized(connTestResult) {
    connTestResult.element = data as IceConnectivity
    val ct =
      connTestResult.element
    val tt =
      throughputTestResult.element
    // If throughput has not arrived yet, nothing is reported here.
    if ((ct != null) && (tt != null)) {
      observer.onDone(
        NetworkQualityInformation(
          ct,
          tt.throughput,
          tt.fractionLoss,
          tt.RTT,
          tt.jitter,
          tt.backendRTT
        )
      )
    }
  }
}
