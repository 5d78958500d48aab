/*
 * Serializable holder for the list of ICE server entries that the model decodes as one object.
 */
package io.evbenor.callstats.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServersWrapper(
    val iceServers: List<IceServerData>
)
