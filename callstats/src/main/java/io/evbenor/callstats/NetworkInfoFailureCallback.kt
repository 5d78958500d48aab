/*
 * Passes the failure reason and the last partial results, exactly as received, to the observer's
 * onFailure.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver

internal class NetworkInfoFailureCallback(private val observer: TestObserver) :
  (String, Any?) -> Unit {
  override fun invoke(reason: String, lastUpdatedResults: Any?) {
    observer.onFailure(reason, lastUpdatedResults)
  }
}
