/*
 * Pairs two round-trip time values, rtt and backendRTT, both as Long.
 */
package io.evbenor.callstats.models

data class RTTStats(
    val rtt: Long,
    val backendRTT: Long
)
