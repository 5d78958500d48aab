package io.evbenor.callstats

/**
 * Packet totals of the last sample, compared with the next one to find a freeze.
 */
data class OverallConsumerStatsValue(
    var totalVideoPacketReceived: Double?,
    var totalAudioPacketReceived: Double?
)
