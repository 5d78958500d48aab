/*
 * Defines the payloads an event entry can carry as a sealed serializable hierarchy, so
 * kotlinx.serialization can tag each subtype polymorphically. Typed classes hold structured
 * statistics or metadata. EmptyData stands for events with no payload, and Object carries a
 * free-form map.
 */
@file:UseContextualSerialization(Any::class)

package io.evbenor.callstats.events

import io.evbenor.callstats.ConsumerStatistics
import io.evbenor.callstats.NetworkInformation
import io.evbenor.callstats.NetworkQualityInformation
import io.evbenor.callstats.ProducerStatistics
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseContextualSerialization

@Serializable
sealed interface EventData {
    @Serializable
    class CallJoinData(val peerMetaData: PeerMetaData) : EventData
    @Serializable
    class PingStatsData(
        val producingTransportStats: TransportStatistics?,
        val consumingTransportStats: TransportStatistics?,
        val producerStats: List<ProducerStatistics>?,
        val consumerStats: List<ConsumerStatistics>?,
    ) : EventData

    @Serializable
    class PreCallTestData(val connectionInfo: NetworkInformation?) : EventData
    @Serializable
    class RegionalNetworkQualityTestData(val networkResults: NetworkQualityInformation) : EventData
    @Serializable
    class NetworkQualityTestData(val regionData: List<RegionalNetworkQualityTestData>) : EventData
    @Serializable
    class ParticipantRoleData(val participantRole: String) : EventData
    @Serializable
    object EmptyData: EventData

    /**
     * Values typed Any are serialized contextually because of the file annotation. Serializing
     * this class therefore fails at runtime unless the serializers module in use registers a
     * contextual serializer for Any.
     */
    @Serializable
    class Object(val data: Map<String, Any>): EventData
}
