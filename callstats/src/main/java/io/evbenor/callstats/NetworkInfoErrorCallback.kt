/*
 * Passes any exception from the network info run straight to the observer's onError.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver

internal class NetworkInfoErrorCallback(private val observer: TestObserver) :
  (Exception) -> Unit {
  override fun invoke(ex: Exception) {
    observer.onError(ex)
  }
}
