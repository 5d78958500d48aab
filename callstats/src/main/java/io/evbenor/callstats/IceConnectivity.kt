package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * ICE connectivity candidate availability flags.
 */
@Serializable
data class IceConnectivity(
    val host: Boolean?,
    val relay: Boolean?,
    val reflexive: Boolean?,
)
