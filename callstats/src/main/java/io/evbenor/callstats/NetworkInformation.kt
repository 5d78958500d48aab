/*
 * Serializable snapshot of network test results: IP details, location, connectivity and numeric
 * quality metrics. Every field is nullable.
 */
package io.evbenor.callstats

import kotlinx.serialization.Serializable

@Serializable
data class NetworkInformation(
    val ipDetails: IPDetails?,
    val location: GeoLocation?,
    val turnConnectivity: Boolean?,
    val effectiveNetworkType: String?,
    val connectivity: IceConnectivity?,
    val throughput: Long?,
    val fractionLoss: Long?,
    val RTT: Long?,
    val jitter: Long?,
    val backendRTT: Long?
)
