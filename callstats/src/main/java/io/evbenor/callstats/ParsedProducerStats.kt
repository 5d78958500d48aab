package io.evbenor.callstats

/**
 * The outbound stream ids of one producer.
 */
data class ParsedProducerStats(
    val outboundVideoRtpId: MutableList<String>,
    val outboundAudioRtpId: MutableList<String>
)
