package io.evbenor.callstats.models

/**
 * Who the session's packets are for, and which environment's collector receives them.
 */
data class AuthPayload(
    val peerId: String,
    val env: Environment
)
