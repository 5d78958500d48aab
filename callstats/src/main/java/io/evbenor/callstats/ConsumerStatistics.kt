/*
 * Serializable per-consumer record linking consumer, peer and producer ids to inbound video and
 * audio stats.
 */
package io.evbenor.callstats

import kotlinx.serialization.Serializable

@Serializable
data class ConsumerStatistics(
  val consumerId: String? = "",
  val peerId: String? = "",
  val producerId: String? = "",
  val videoStats: List<InboundVideoStreamStats> = emptyList(),
  val audioStats: List<InboundAudioStreamStats> = emptyList()
)
