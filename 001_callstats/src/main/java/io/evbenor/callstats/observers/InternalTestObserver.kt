package io.evbenor.callstats.observers

/**
 * Adapts three lambdas to TestObserver; each callback is forwarded unchanged, with no filtering or
 * threading.
 */
class InternalTestObserver(
	private val onDoneCb: (Any) -> Unit,
	private val onFailureCb: (String, Any?) -> Unit,
	private val onErrorCb: (Exception) -> Unit
	) : TestObserver {

	override fun onDone(data: Any) {
		onDoneCb(data)
	}

	override fun onFailure(reason: String, lastUpdatedResults: Any?) {
		onFailureCb(reason, lastUpdatedResults)
	}

	override fun onError(ex: Exception) {
		onErrorCb(ex)
	}
}
