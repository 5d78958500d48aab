/*
 * Connects WebRTC peer-connection events to test code. ICE candidates go to a required callback,
 * and data channels opened by the remote side go to an optional one. Signaling and ICE state
 * changes are only logged at debug level. Stream, track and renegotiation events are ignored.
 */
package io.evbenor.callstats.tests.observers

import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

class CustomPeerConnectionObserver(
    private val provider: DependencyProvider,
    private val onicecandidate: (
        iceCandidate: IceCandidate
    ) -> Unit,
    private val ondatachannel: ((dataChannel: DataChannel) -> Unit)?
) : PeerConnection.Observer {
    private val logger: Logger = provider.logger

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        logger.logDebug("On Signaling Change: $signalingState")
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        logger.logDebug("On Ice Connection Change: $iceConnectionState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        logger.logDebug("On Ice Connection Receiving Change: $receiving")
    }

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
        logger.logDebug("On Ice Connection Gathering Change: $iceGatheringState")
    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        // Each candidate is handed on as soon as WebRTC reports it; the observer keeps no list of
        // candidates.
        onicecandidate(iceCandidate)
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
        // This uses log rather than logDebug, so it prints even when debug is off.
        logger.log("On Ice Candidates Removed: $iceCandidates")
    }

    override fun onAddStream(mediaStream: MediaStream) {}
    override fun onRemoveStream(mediaStream: MediaStream) {}

    override fun onDataChannel(dataChannel: DataChannel) {
        // With no callback, remote data channels get no handling from this observer.
        ondatachannel?.invoke(dataChannel)
    }

    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
}
