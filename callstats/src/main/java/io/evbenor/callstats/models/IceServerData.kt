package io.evbenor.callstats.models

import kotlinx.serialization.Serializable

/**
 * One ICE server as the app receives it; without username and credential it is not used.
 */
@Serializable
data class IceServerData(
    val url: String,
    val username: String? = null,
    val credential: String? = null
)
