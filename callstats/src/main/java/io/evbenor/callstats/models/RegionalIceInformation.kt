/*
 * Groups a region identifier with the ICE server info entries listed for it.
 */
package io.evbenor.callstats.models

import io.evbenor.callstats.IceServerInfo

data class RegionalIceInformation(
    val regionId: String,
    val iceServers: List<IceServerInfo>
)
