/*
 * Holds one snapshot of WebRTC transport statistics as a serializable record; its byte and packet
 * counters are Doubles, not integers.
 */
package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every key present, though any value may be null.
 */
@Serializable
data class WebRtcTransportStats(
    var bytesReceived: Double?,
    var bytesSent: Double?,
    var roundTripTime: Double?,
    var totalRoundTripTime: Double?,
    var availableOutgoingBitrate: Double?,
    var dtlsCipher: String?,
    var dtlsState: String?,
    var iceRole: String?,
    var packetsReceived: Double?,
    var packetsSent: Double?
)
