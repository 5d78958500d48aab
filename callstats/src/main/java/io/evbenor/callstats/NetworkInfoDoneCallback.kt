/*
 * Turns finished network quality results into a NetworkInformation, adding the caller's IP details
 * and location, and passes it to the observer's onDone.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver

internal class NetworkInfoDoneCallback(
  private val observer: TestObserver,
  private val ipDetails: IPDetails
) : (Any) -> Unit {
  override fun invoke(data: Any) {
    val results = data as NetworkQualityInformation
    val connTestResult = results.connectivity

    // Only an exact true counts, so a null connectivity or null flags mean not connected;
    // host=null, relay=false, reflexive=true gives true.
    val isConnected =
      if (connTestResult != null) {
        connTestResult.host == true || connTestResult.relay == true ||
          connTestResult.reflexive == true
      } else { false }

    observer.onDone(
      NetworkInformation(
        ipDetails,
        ipDetails.location,
        isConnected,
        null,
        connTestResult,
        results.throughput,
        results.fractionLoss,
        results.RTT,
        results.jitter,
        results.backendRTT
      )
    )
  }
}
