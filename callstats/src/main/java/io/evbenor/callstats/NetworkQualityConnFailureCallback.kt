/*
 * Passes a connectivity failure reason to the observer's onFailure and always drops the partial
 * result, sending null instead.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver

internal class NetworkQualityConnFailureCallback(private val observer: TestObserver) :
  (String, Any?) -> Unit {
  override fun invoke(reason: String, unused: Any?) {
    observer.onFailure(reason, null)
  }
}
