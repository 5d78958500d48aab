package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * What the remote side reports of an outbound stream; localId names that stream.
 */
@Serializable
data class RemoteInboundStreamStats(
    val jitter: Double?,
    val fractionLost: Double?,
    val roundTripTime: Double?,
    val roundTripTimeMeasurements: Double?,
    val totalRoundTripTime: Double?,
    val packetsLost: Double?,
    val localId: String?,
)
