package io.evbenor.callstats

/**
 * The inbound stream ids of one consumer.
 */
data class ParsedConsumerStats(
    val inboundVideoRtpId: MutableList<String>,
    val inboundAudioRtpId: MutableList<String>
)
