package io.evbenor.callstats.events

import io.evbenor.callstats.ConsumerStatistics
import io.evbenor.callstats.NetworkInformation
import io.evbenor.callstats.NetworkQualityInformation
import io.evbenor.callstats.ProducerStatistics

/**
 * Sealed, so a when over EventData must cover every variant listed here, and adding one breaks
 * such exhaustive matches.
 */
sealed interface EventData {
    class CallJoinData(val peerMetaData: PeerMetaData) : EventData
    /**
     * All four fields are nullable, so a ping may report any subset of transport, producer and
     * consumer statistics.
     */
    class PingStatsData(
        val producingTransportStats: TransportStatistics?,
        val consumingTransportStats: TransportStatistics?,
        val producerStats: List<ProducerStatistics>?,
        val consumerStats: List<ConsumerStatistics>?,
    ) : EventData

    class PreCallTestData(val connectionInfo: NetworkInformation?) : EventData
    class RegionalNetworkQualityTestData(val networkResults: NetworkQualityInformation) : EventData
    class NetworkQualityTestData(val regionData: List<RegionalNetworkQualityTestData>) : EventData
    class ParticipantRoleData(val participantRole: String) : EventData
    /**
     * Shared singleton for events that carry no payload.
     */
    object EmptyData: EventData

    /**
     * Untyped escape hatch: keys and values are not checked here.
     */
    class Object(val data: Map<String, Any>): EventData
}
