package io.evbenor.callstats

/**
 * The throughput test's result: throughput in kbps, with loss, round-trip and jitter figures.
 */
data class ThroughputInformation(
    val throughput: Long,
    val fractionLoss: Long,
    val RTT: Long,
    val jitter: Long,
    val backendRTT: Long
)
