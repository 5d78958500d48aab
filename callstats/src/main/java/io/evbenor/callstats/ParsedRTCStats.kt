/*
 * A plain mutable holder filled during one parse: the candidate pair and transport are nullable
 * vars that stay null when the report has no usable entry, while the maps start empty and are
 * filled in place. toString prints the pair, transport, both stream maps and the stale flags, but
 * none of the five per-stream maps.
 */
package io.evbenor.callstats

/**
 * What parseRTCReport gathers from one stats list: stream stats keyed by stream id, and which
 * streams belong to which producer or consumer.
 */
class ParsedRTCStats {
    var candidatePair: IceCandidatePairStats? = null
    var transport: WebRtcTransportStats? = null
    val remoteInboundRtp: MutableMap<String, RemoteInboundStreamStats> = mutableMapOf()
    val outboundVideoRtp: MutableMap<String, OutboundVideoStreamStats> = mutableMapOf()
    val outboundAudioRtp: MutableMap<String, OutboundAudioStreamStats> = mutableMapOf()
    val inboundVideoRtp: MutableMap<String, InboundVideoStreamStats> = mutableMapOf()
    val inboundAudioRtp: MutableMap<String, InboundAudioStreamStats> = mutableMapOf()
    val producerStreamMap: MutableMap<String, ParsedProducerStats> = mutableMapOf()
    val consumerStreamMap: MutableMap<String, ParsedConsumerStats> = mutableMapOf()
    /**
     * Set, like the consumer flag below, when the report held a stream no producer in the maps
     * claims; a parse of an unknown video stream sets it and leaves producerStreamMap empty.
     */
    var staleProducerStreamMap: Boolean = false
    var staleConsumerStreamMap: Boolean = false

    override fun toString(): String =
        "ParsedRTCStats(candidatePair=$candidatePair, transport=$transport, " +
            "producerStreamMap=$producerStreamMap, consumerStreamMap=$consumerStreamMap, " +
            "staleProducerStreamMap=$staleProducerStreamMap, staleConsumerStreamMap=$staleConsumerStreamMap)"
}
