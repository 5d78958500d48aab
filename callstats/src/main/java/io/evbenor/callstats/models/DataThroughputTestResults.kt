package io.evbenor.callstats.models

/**
 * What the data throughput test measured: round-trip times and the average bitrate in kbps.
 */
data class DataThroughputTestResults(
    val RTT: Long,
    val backendRTT: Long,
    val throughput: Long
)
