package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * One producer's outbound stream stats.
 */
@Serializable
data class ProducerStatistics(
    val producerId: String? = "",
    val videoStats: List<OutboundVideoStreamStats> = emptyList(),
    val audioStats: List<OutboundAudioStreamStats> = emptyList()
)
