/*
 * Adapts a two-argument failure to the observer, forwarding the reason and dropping the data.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver

internal class NetworkQualityThroughputFailureCallback(private val observer: TestObserver) :
    (String, Any?) -> Unit {
    override fun invoke(reason: String, data: Any?) {
        observer.onFailure(reason, null)
    }
}
