/*
 * Callbacks for a test's outcome: done with data, failure with a reason and the last updated
 * results (possibly null), or error.
 */
package io.evbenor.callstats.observers

interface TestObserver {

	fun onDone(data: Any)

	fun onFailure(reason: String, lastUpdatedResults: Any?)

	fun onError(ex: Exception)

}
