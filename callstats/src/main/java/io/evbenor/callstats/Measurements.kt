/*
 * Declares the measurement contract for a call-stats implementation, generic over its own
 * producer, consumer, transport and ICE-server types. Producers and consumers have paired register
 * and deregister calls. Report methods return statistics directly, while the network tests return
 * nothing and deliver results through a TestObserver.
 */
package io.evbenor.callstats

import io.evbenor.callstats.observers.TestObserver

interface Measurements<ProducerType, ConsumerType, TransportType, IceServerType> {
    fun registerProducer(producer: ProducerType)

    /**
     * Receives a consumer id, its overall stats and the stream-level video stats. The audio method
     * below has the same shape.
     */
    fun processInboundConsumerVideoStats(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundVideoStreamStats
    )

    fun processInboundConsumerAudioStats(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundAudioStreamStats
    )

    fun registerConsumer(consumer: ConsumerType)
    /**
     * The result is nullable, so callers must handle a missing map. Parse defaults to false.
     */
    fun generateProducerStreamMap(
        producer: ProducerType,
        parse: Boolean = false
    ): ProducerStatistics?

    fun generateConsumerStreamMap(
        consumer: ConsumerType,
        parse: Boolean = false
    ): ConsumerStatistics?

    fun deregisterProducer(producer: ProducerType)
    fun deregisterConsumer(consumer: ConsumerType)
    /**
     * Takes raw stats entries as untyped maps. The default statsTypeFilter is an empty list.
     */
    fun parseRTCReport(
        statsList: List<Map<*, *>>,
        statsTypeFilter: List<String> = emptyList(),
        ownerId: String = ""
    ): ParsedRTCStats

    fun getProducersReport(producers: List<ProducerType>): List<ProducerStatistics>
    fun getConsumersReport(consumers: List<ConsumerType>): List<ConsumerStatistics>
    fun getTransportReport(transport: TransportType): List<Map<String, Any>>
    /**
     * Both flags must be passed because neither has a default, and the result may be null.
     */
    fun getProcessedStats(
        transport: TransportType,
        consuming: Boolean,
        producing: Boolean
    ): ProcessedStatsReport?

    fun getProducerStatsFromReport(report: ParsedRTCStats): List<ProducerStatistics>
    fun getConsumerStatsFromReport(report: ParsedRTCStats): List<ConsumerStatistics>
    /**
     * Returns Unit, so this test and the other network tests can reach the caller only through the
     * observer.
     */
    fun getConnectivity(iceServers: List<IceServerType>, observer: TestObserver)
    fun getThroughput(iceServers: List<IceServerType>, observer: TestObserver)

    /**
     * The only suspending member, so it needs a coroutine. It may yield null.
     */
    suspend fun getIpDetails(): IPDetails?
    fun getNetworkQuality(iceServers: List<IceServerType>, observer: TestObserver)
    fun getNetworkInfo(
        iceServers: List<IceServerType>,
        observer: TestObserver
    )
}
