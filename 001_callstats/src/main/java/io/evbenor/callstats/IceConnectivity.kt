package io.evbenor.callstats

/**
 * ICE connectivity candidate availability flags.
 */
data class IceConnectivity(
    val host: Boolean?,
    val relay: Boolean?,
    val reflexive: Boolean?,
)
