package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * Connectivity and throughput of one network quality test.
 */
@Serializable
data class NetworkQualityInformation(
    val connectivity: IceConnectivity?,
    val throughput: Long?,
    val fractionLoss: Long?,
    val RTT: Long?,
    val jitter: Long?,
    val backendRTT: Long?
)
