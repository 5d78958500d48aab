/*
 * Handles WebRTC SDP results. A successful create is logged at debug level and its session
 * description is passed to an optional callback. Set successes and both kinds of failure are
 * ignored without any logging.
 */
package io.evbenor.callstats.tests.observers

import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CustomSdpObserver(
    provider: DependencyProvider,
    private val createSuccessCallback: ((
        sessionDescription: SessionDescription
    ) -> Unit)?
) : SdpObserver {
    private val logger: Logger = provider.logger

    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        logger.logDebug("SDP on Create Success!")
        createSuccessCallback?.invoke(sessionDescription)
    }

    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
