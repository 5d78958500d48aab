/*
 * Adapts three lambdas into a TestObserver, passing each callback's arguments unchanged to its
 * matching lambda.
 */
package io.evbenor.callstats.observers

class InternalTestObserver<T>(
	private val onDoneCb: (T) -> Unit,
	private val onFailureCb: (String, Any?) -> Unit,
	private val onErrorCb: (Exception) -> Unit
	) : TestObserver {

	/**
	 * T is erased, so a payload of the wrong type passes this cast and fails only where onDoneCb
	 * uses it as T.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun onDone(data: Any) {
		onDoneCb(data as T)
	}

	override fun onFailure(reason: String, lastUpdatedResults: Any?) {
		onFailureCb(reason, lastUpdatedResults)
	}

	override fun onError(ex: Exception) {
		onErrorCb(ex)
	}
}
