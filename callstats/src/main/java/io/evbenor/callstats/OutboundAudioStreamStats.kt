package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * Outbound audio stream stats, with the remote side's view of the stream.
 */
@Serializable
data class OutboundAudioStreamStats(
    val bytesSent: Double?,
    val packetsSent: Double?,
    val retransmittedBytesSent: Double?,
    val retransmittedPacketsSent: Double?,
    var remoteData: RemoteInboundStreamStats?,
    val nackCount: Double?,
)
