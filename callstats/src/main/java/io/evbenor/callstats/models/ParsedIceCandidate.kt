/*
 * Holds the type, protocol and address strings of one ICE candidate.
 */
package io.evbenor.callstats.models

data class ParsedIceCandidate(
    val type: String,
    val protocol: String,
    val address: String,
)
