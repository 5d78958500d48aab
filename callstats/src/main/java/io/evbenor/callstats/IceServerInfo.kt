package io.evbenor.callstats

/**
 * ICE server configuration entry.
 */
data class IceServerInfo(
    val urls: String,
    val username: String,
    val credential: String?,
    val credentialType: String?,
)
