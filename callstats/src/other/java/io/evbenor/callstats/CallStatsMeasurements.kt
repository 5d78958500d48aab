/*
 * Collects WebRTC statistics for producers, consumers and transports, turns them into typed
 * reports, and runs network tests whose results go to a TestObserver. Registering a producer or
 * consumer fetches its stats and records which outbound-rtp or inbound-rtp stream ids belong to
 * it. parseRTCReport later uses these maps to assign the streams of a whole-transport report to
 * owners, and flags the result as stale when an owner is known but its stream id is not mapped.
 * While parsing inbound streams, each consumer's packet count is compared with the count kept from
 * the last parse, and pause or resume is reported to the CallStatsObserver. The test methods build
 * an RtcConfiguration from the given ICE servers, or from a built-in list when the list is empty,
 * and route the results of the test classes back to the observer.
 */
package io.evbenor.callstats

import io.evbenor.callstats.api.IPApiService
import io.evbenor.callstats.events.TransportStatistics
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.observers.InternalTestObserver
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.tests.DataThroughputTest
import io.evbenor.callstats.tests.HostConnectivityTest
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.RtcConfiguration
import io.evbenor.webrtc.RtcStatsReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * The stream maps and freeze sets are plain mutable collections with no locking, so concurrent
 * calls that register, deregister and parse all touch the same state. The logger comes from the
 * provider, and the coroutine scope is handed to the connectivity and throughput tests.
 */
class CallStatsMeasurements(
    private val provider: DependencyProvider,
    private val callStatsObserver: CallStatsObserver,
    private val coroutineScope: CoroutineScope,
) : Measurements {
    /**
     * Maps an outbound-rtp stats id to the producer id that owns it. One producer can own several
     * ids, one per simulcast layer. Entries are written by generateProducerStreamMap and removed
     * by deregisterProducer.
     */
    private val outboundProducerMap = mutableMapOf<String, String>()
    /**
     * Maps an inbound-rtp stats id to the consumer id that owns it. Entries are written by
     * generateConsumerStreamMap and removed by deregisterConsumer.
     */
    private val inboundConsumerMap = mutableMapOf<String, String>()
    /**
     * Keyed by consumer id, this holds the consumer's producer id and producing peer id.
     * getConsumerStatsFromReport reads it, so an unregistered consumer reports null for both.
     */
    private val consumerPeerIdMap = mutableMapOf<String, ConsumerPeerIdValue>()
    /**
     * Last packet counts seen per consumer id, used to detect frozen media. An entry starts at 0.0
     * for video and 0.0 for audio on the consumer's first inbound-rtp entry, and
     * deregisterConsumer does not remove it.
     */
    private val overallConsumerStatsMap = mutableMapOf<String, OverallConsumerStatsValue>()
    /**
     * Consumer ids whose last video check found no new packets. The set holds an id until a later
     * parse shows a changed count, and that change triggers the resume report.
     */
    private var consumerIdsWithFreezedVideo = mutableSetOf<String>()

    /**
     * Audio counterpart of consumerIdsWithFreezedVideo, kept by processInboundConsumerAudioStats.
     */
    private var consumerIdsWithFreezedAudio = mutableSetOf<String>()

    private var logger: Logger = provider.logger

    /**
     * Used by getConnectivity and getThroughput only when the caller passes an empty ICE server
     * list. It holds two TURN relays, one over TCP and one over UDP, with fixed credentials.
     */
    private val fallBackIceServers = listOf(
        IceServer(listOf("turn:turn.relay.example:443?transport=tcp"), "TURN_USERNAME", "TURN_PASSWORD"),
        IceServer(listOf("turn:turn.relay.example:3478?transport=udp"), "TURN_USERNAME", "TURN_PASSWORD")
    )

    /**
     * Registration stores this producer's outbound stream ids through generateProducerStreamMap.
     * The parsed statistics returned by that call are discarded here.
     */
    override suspend fun registerProducer(producer: ProducerFacade) {
        generateProducerStreamMap(producer, true)
    }

    /**
     * Compares the stored video packet total with this report's packetsReceived. Equal totals mean
     * nothing arrived since the last parse, so "pause" is sent again on every parse while the
     * count stays the same. For example, stored totals of 0.0, 120 and 120, followed by a report
     * of 150, give: stored 120, then pause, then stored 150 with resume. A consumer whose first
     * report shows 0 packets is paused at once, because the stored total starts at 0.0.
     */
    override fun processInboundConsumerVideoStats(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundVideoStreamStats
    ) {
        // The set only prevents a resume for consumers that were never paused. Repeated pauses are
        // not deduplicated.
        if (overallConsumerStatsValue.totalVideoPacketReceived == streamStatsData.packetsReceived) {
            consumerIdsWithFreezedVideo.add(consumerId)
            logger.log("video freezed for consumer id: $consumerId")
            callStatsObserver.onReceivingConsumerVideoStatus("pause", consumerId)
        } else {
            // The stored total is updated only when the count changed, so the next comparison is
            // made against the newest count.
            overallConsumerStatsValue.totalVideoPacketReceived = streamStatsData.packetsReceived
            if (consumerIdsWithFreezedVideo.contains(consumerId)) {
                logger.log("video working fine for consumer id: $consumerId")
                consumerIdsWithFreezedVideo.remove(consumerId)
                callStatsObserver.onReceivingConsumerVideoStatus("resume", consumerId)
            }
        }
    }

    /**
     * Same freeze logic as the video method, but uses the audio total and the freezed-audio set
     * and reports through onReceivingConsumerAudioStatus.
     */
    override fun processInboundConsumerAudioStats(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundAudioStreamStats
    ) {
        if (overallConsumerStatsValue.totalAudioPacketReceived == streamStatsData.packetsReceived) {
            consumerIdsWithFreezedAudio.add(consumerId)
            logger.log("audio freezed for consumer id: $consumerId")
            callStatsObserver.onReceivingConsumerAudioStatus("pause", consumerId)
        } else {
            overallConsumerStatsValue.totalAudioPacketReceived = streamStatsData.packetsReceived
            if (consumerIdsWithFreezedAudio.contains(consumerId)) {
                logger.log("audio working fine for consumer id: $consumerId")
                consumerIdsWithFreezedAudio.remove(consumerId)
                callStatsObserver.onReceivingConsumerAudioStatus("resume", consumerId)
            }
        }
    }

    /**
     * Maps this consumer's inbound stream ids, then records which producer and peer it belongs to,
     * so later consumer reports can carry both.
     */
    override suspend fun registerConsumer(consumer: ConsumerFacade) {
        generateConsumerStreamMap(consumer, true)
        val consumerAdditionalData = consumer.appData
        consumerPeerIdMap[consumer.id] = ConsumerPeerIdValue(consumer.producerId, consumer.producingPeerId)
    }


    /**
     * Returns null when the producer has no stats. With parse set, its single report is parsed
     * with only outbound-rtp and remote-inbound-rtp kept, and ownerId set to the producer id so
     * every outbound stream is assigned to this producer. The result is the first, and only,
     * ProducerStatistics. Parsing runs before the mapping loop below, so a stream is parsed only
     * if an earlier call had already mapped its id. Otherwise the result is marked stale and the
     * stream is left out.
     */
    override suspend fun generateProducerStreamMap(producer: ProducerFacade, parse: Boolean): ProducerStatistics? {
        val stats = producer.getStats() ?: return null
        val id = producer.id
        var ret: ProducerStatistics? = null;

        if (parse) {
            ret = getProducerStatsFromReport(
                parseRTCReport(
                    listOf(stats),
                    listOf("outbound-rtp", "remote-inbound-rtp"), id
                )
            ).firstOrNull()
        }

        // Every outbound-rtp entry in the report is mapped to this producer, including simulcast
        // layers. A repeated call overwrites the same keys.
        stats.stats.values.forEach { rtcStats ->
            if (rtcStats.type == "outbound-rtp") {
                outboundProducerMap[rtcStats.id] = id;
            }
        }
        return ret
    }

    /**
     * Consumer counterpart of generateProducerStreamMap. Only inbound-rtp entries are kept,
     * ownerId is the consumer id, and the ids are mapped after parsing, so a consumer's first call
     * cannot yet parse its streams.
     */
    override suspend fun generateConsumerStreamMap(consumer: ConsumerFacade, parse: Boolean): ConsumerStatistics? {
        val stats = consumer.getStats() ?: return null
        val id = consumer.id;

        var ret: ConsumerStatistics? = null


        if (parse) {
            ret = getConsumerStatsFromReport(
                parseRTCReport(
                    listOf(stats),
                    listOf("inbound-rtp"), id
                )
            ).firstOrNull()
        }

        stats.stats.values.forEach { rtcStats ->
            if (rtcStats.type == "inbound-rtp") {
                inboundConsumerMap[rtcStats.id] = id
            }
        }
        return ret
    }

    /**
     * Removes every stream id mapped to this producer, which can be several when there are
     * simulcast layers. Removing through the iterator avoids a ConcurrentModificationException
     * while walking the map.
     */
    override fun deregisterProducer(producer: ProducerFacade) {
        val itt = outboundProducerMap.iterator()
        while (itt.hasNext()) {
            val current = itt.next()
            if (producer.id == current.value) {
                itt.remove()
            }
        }
    }

    /**
     * Removes the consumer's inbound stream ids and its peer entry. Its packet counters in
     * overallConsumerStatsMap and its freeze-set membership are kept.
     */
    override fun deregisterConsumer(consumer: ConsumerFacade) {

        val itt = inboundConsumerMap.iterator()
        while (itt.hasNext()) {
            val current = itt.next()
            if (consumer.id == current.value) {
                itt.remove()
            }
        }

        // consumerPeerIdMap is keyed by consumer id, so at most one entry matches here.
        val pitt = consumerPeerIdMap.iterator()

        while (pitt.hasNext()) {
            val current = pitt.next()
            if (consumer.id == current.key) {
                pitt.remove()
            }
        }

    }

    /**
     * Accepts a Boolean as it is, a String that equals "true" ignoring case, or an Int equal to 1.
     * Anything else, including a Long 1 or the string "1", gives false.
     */
    private fun parseBoolean(boolLike: Any?): Boolean {
        return if (boolLike is Boolean) boolLike
        else if (boolLike is String) boolLike.toBoolean()
        else if (boolLike is Int) boolLike == 1 else false
    }

    /**
     * Walks every entry of every report in order and keeps only the types listed in
     * statsTypeFilter. It fills a ParsedRTCStats with streams keyed by stats id and with per-owner
     * id lists. When ownerId is given, every matching stream is assigned to that owner. Otherwise
     * the owner is looked up in the stream maps. After the loop it links remote-inbound data to
     * outbound streams and merges candidate-pair values into the transport.
     */
    override fun parseRTCReport(
        statsList: List<RtcStatsReport>,
        statsTypeFilter: List<String>,
        ownerId: String?,
    ): ParsedRTCStats {
        val result = ParsedRTCStats();
        var candidatePair: IceCandidatePairStats? = null
        var transport: WebRtcTransportStats? = null;
        var remoteInbound: RemoteInboundStreamStats? = null;
        var outboundVideo: OutboundVideoStreamStats? = null;
        var outboundAudio: OutboundAudioStreamStats? = null;
        var inboundVideo: InboundVideoStreamStats? = null
        var inboundAudio: InboundAudioStreamStats? = null

        // Entries from all reports are handled as one sequence, so when several transport or
        // nominated candidate-pair entries appear, the last one wins.
        for (rtcStats in statsList.flatMap { it.stats.values }) {
            val type = rtcStats.type
            val stats = rtcStats.members
            // A non-null value means the entry's type appears in the filter.
            val types = statsTypeFilter.firstOrNull { it == type }
            if (types != null) {
                logger.log("Current Stats Type: $type")
                when (type) {
                    "inbound-rtp" -> {
                        val inboundRtcStats = rtcStats.id;
                        // When ownerId is null and the stream id is not mapped, consumerId is
                        // null. The entry is then skipped with no stale flag, because the stale
                        // check below is reached only when ownerId supplies the id.
                        val consumerId = ownerId ?: inboundConsumerMap[inboundRtcStats]
                        if (consumerId != null) {
                            // The counters are created before the stale check, so a consumer gets
                            // an entry even when its stream is then skipped.
                            if (overallConsumerStatsMap[consumerId] == null) {
                                overallConsumerStatsMap[consumerId] = OverallConsumerStatsValue(0.0, 0.0)
                            }
                            val overallStatsForConsumer = overallConsumerStatsMap[consumerId]!!

                            val mediaType = stats["mediaType"]
                            // Only "video" and "audio" media types are handled. Entries with any
                            // other mediaType value, or with none, are ignored.
                            val foundMediaType = listOf("video", "audio").firstOrNull { it == mediaType }
                            if (foundMediaType != null) {
                                // The owner is known but this stream id is not yet mapped. The
                                // result is flagged, and getProcessedStats then drops the consumer
                                // list.
                                if (inboundConsumerMap[inboundRtcStats] == null) {
                                    result.staleConsumerStreamMap = true
                                    continue;
                                }

                                // Stream parsing sits inside this check. For each consumer, only
                                // the first inbound stream in the report is parsed and recorded,
                                // and any later one for the same consumer falls through.
                                if (!result.consumerStreamMap.containsKey(consumerId)) {
                                    result.consumerStreamMap[consumerId] =
                                        ParsedConsumerStats(ArrayList<String>(), ArrayList<String>())
                                    if (mediaType == "video") {
                                        // A video stream with decoderImplementation "unknown" is
                                        // skipped after its consumer entry was created, so that
                                        // consumer is reported with empty stream lists.
                                        val decoderImplementation = stats["decoderImplementation"]
                                        // streams with an unknown decoder implementation are skipped
                                        if (decoderImplementation != null && decoderImplementation == "unknown") {
                                            continue;
                                        }
                                        inboundVideo = InboundVideoStreamStats(
                                            framesDecoded = stats["framesDecoded"].toString().toDoubleOrNull(),
                                            keyFramesDecoded = stats["keyFramesDecoded"].toString().toDoubleOrNull(),
                                            framesReceived = stats["framesReceived"].toString().toDoubleOrNull(),
                                            decoderImplementation = stats["decoderImplementation"] as String?,
                                            frameHeight = stats["frameHeight"].toString().toDoubleOrNull(),
                                            frameWidth = stats["frameWidth"].toString().toDoubleOrNull(),
                                            droppedFrames = stats["droppedFrames"].toString().toDoubleOrNull(),
                                            frameRateMean = stats["frameRateMean"].toString().toDoubleOrNull(),
                                            framesDropped = stats["framesDropped"].toString().toDoubleOrNull(),
                                            framesPerSecond = stats["framesPerSecond"].toString().toDoubleOrNull(),
                                            firCount = stats["firCount"].toString().toDoubleOrNull(),
                                            bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull(),
                                            packetsReceived = stats["packetsReceived"].toString().toDoubleOrNull(),
                                            packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                            jitter = stats["jitter"].toString().toDoubleOrNull(),
                                            nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                        )
                                        // The stream is stored by its stats id and its id is added
                                        // to the consumer's list. getConsumerStatsFromReport
                                        // relies on both being written together.
                                        result.inboundVideoRtp[inboundRtcStats] = inboundVideo
                                        result.consumerStreamMap[consumerId]?.inboundVideoRtpId?.add(inboundRtcStats)
                                        // The freeze check runs during parsing, so any parse that
                                        // reaches this point can trigger pause or resume reports.
                                        processInboundConsumerVideoStats(consumerId, overallStatsForConsumer, inboundVideo)
                                    } else if (mediaType == "audio") {
                                        // Same reading rules as the video block, using the audio
                                        // member names.
                                        inboundAudio = InboundAudioStreamStats(
                                            audioLevel = stats["audioLevel"].toString().toDoubleOrNull(),
                                            concealedSamples = stats["concealedSamples"].toString().toDoubleOrNull(),
                                            concealmentEvents = stats["concealmentEvents"].toString()
                                                .toDoubleOrNull(),
                                            jitterBufferDelay = stats["jitterBufferDelay"].toString().toDoubleOrNull(),
                                            jitterBufferEmittedCount = stats["jitterBufferEmittedCount"].toString()
                                                .toDoubleOrNull(),
                                            totalAudioEnergy = stats["totalAudioEnergy"].toString().toDoubleOrNull(),
                                            totalSamplesDuration = stats["totalSamplesDuration"].toString()
                                                .toDoubleOrNull(),
                                            totalSamplesReceived = stats["totalSamplesReceived"].toString()
                                                .toDoubleOrNull(),
                                            bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull(),
                                            packetsReceived = stats["packetsReceived"].toString().toDoubleOrNull(),
                                            packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                            jitter = stats["jitter"].toString().toDoubleOrNull(),
                                            nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                        )
                                        result.inboundAudioRtp[inboundRtcStats] = inboundAudio
                                        result.consumerStreamMap[consumerId]?.inboundAudioRtpId?.add(inboundRtcStats)
                                        // Audio counterpart of the video freeze check, using the
                                        // consumer's stored audio total.
                                        processInboundConsumerAudioStats(consumerId, overallStatsForConsumer, inboundAudio)
                                    }
                                }
                            }
                        }
                    }
                    "outbound-rtp" -> {
                        val outboundRtcStats = rtcStats.id
                        // With ownerId given, every outbound stream belongs to it. Otherwise the
                        // stream's producer comes from outboundProducerMap, and an unmapped id
                        // leaves producerId null so the entry is skipped.
                        val producerId = ownerId ?: outboundProducerMap[outboundRtcStats]
                        if (producerId != null) {
                            val mediaType = stats["mediaType"]
                            val foundMediaType = listOf("video", "audio").firstOrNull { it == mediaType }
                            logger.log("Media Type: $mediaType and foundMediaType: $foundMediaType")
                            if (foundMediaType != null) {
                                // The owner is known but the stream id is not yet mapped.
                                // getProcessedStats drops the producer list when this flag is set.
                                if (outboundProducerMap[outboundRtcStats] == null) {
                                    result.staleProducerStreamMap = true
                                    logger.log("Continuing because outboundProducerMap does not contain given id")
                                    continue
                                }
                                // The producer's entry is made with its first outbound-rtp stream. Every
                                // stream of the producer, one per simulcast layer, is then added to its lists.
                                if (!result.producerStreamMap.containsKey(producerId)) {
                                    logger.log("producer id not found in producerStreamMap")
                                    result.producerStreamMap[producerId] =
                                        ParsedProducerStats(ArrayList<String>(), ArrayList<String>())
                                } else {
                                    logger.log("producer id found in producerStreamMap")
                                }
                                if (mediaType == "video") {
                                    // A skipped video stream leaves the producer's entry in place,
                                    // possibly with empty lists.
                                    val decoderImplementation = stats["decoderImplementation"]
                                    // streams with an unknown decoder implementation are skipped
                                    if (decoderImplementation != null && decoderImplementation == "unknown") {
                                        continue
                                    }
                                    // These remote values come from the outbound-rtp entry's own
                                    // members. The loop after parsing replaces remoteData with the
                                    // remote-inbound entry keyed by this stream's id, or with null
                                    // when there is none.
                                    remoteInbound = RemoteInboundStreamStats(
                                        jitter = stats["jitter"].toString().toDoubleOrNull(),
                                        fractionLost = stats["fractionLost"].toString().toDoubleOrNull(),
                                        roundTripTime = stats["roundTripTime"].toString().toDoubleOrNull(),
                                        roundTripTimeMeasurements = stats["roundTripTimeMeasurements"].toString()
                                            .toDoubleOrNull(),
                                        totalRoundTripTime = stats["totalRoundTripTime"].toString()
                                            .toDoubleOrNull(),
                                        packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                        localId = stats["localId"] as String?
                                    )

                                    // Built with the same number and string reading rules as the
                                    // inbound streams.
                                    outboundVideo = OutboundVideoStreamStats(
                                        hugeFramesSent = stats["hugeFramesSent"].toString().toDoubleOrNull(),
                                        pliCount = stats["pliCount"].toString().toDoubleOrNull(),
                                        qpSum = stats["qpSum"].toString().toDoubleOrNull(),
                                        framesEncoded = stats["framesEncoded"].toString().toDoubleOrNull(),
                                        framesSent = stats["framesSent"].toString().toDoubleOrNull(),
                                        keyFramesEncoded = stats["keyFramesEncoded"].toString().toDoubleOrNull(),
                                        encoderImplementation = stats["encoderImplementation"] as String?,
                                        qualityLimitationReason = stats["qualityLimitationReason"] as String?,
                                        qualityLimitationResolutionChanges = stats["qualityLimitationResolutionChanges"].toString()
                                            .toDoubleOrNull(),
                                        totalEncodeTime = stats["totalEncodeTime"].toString().toDoubleOrNull(),
                                        totalPacketSendDelay = stats["totalPacketSendDelay"].toString()
                                            .toDoubleOrNull(),
                                        frameHeight = stats["frameHeight"].toString().toDoubleOrNull(),
                                        frameWidth = stats["frameWidth"].toString().toDoubleOrNull(),
                                        droppedFrames = stats["droppedFrames"].toString().toDoubleOrNull(),
                                        frameRateMean = stats["frameRateMean"].toString().toDoubleOrNull(),
                                        framesDropped = stats["framesDropped"].toString().toDoubleOrNull(),
                                        framesPerSecond = stats["framesPerSecond"].toString().toDoubleOrNull(),
                                        firCount = stats["firCount"].toString().toDoubleOrNull(),
                                        bytesSent = stats["bytesSent"].toString().toDoubleOrNull(),
                                        packetsSent = stats["packetsSent"].toString().toDoubleOrNull(),
                                        retransmittedBytesSent = stats["retransmittedBytesSent"].toString()
                                            .toDoubleOrNull(),
                                        retransmittedPacketsSent = stats["retransmittedPacketsSent"].toString()
                                            .toDoubleOrNull(),
                                        remoteData = remoteInbound,
                                        nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                    )
                                    logger.log("Outbound Video Stream Stats: $outboundVideo")
                                    // The stream and its id are stored together, which
                                    // getProducerStatsFromReport relies on when it looks ids up
                                    // with non-null assertions.
                                    result.outboundVideoRtp[outboundRtcStats] = outboundVideo
                                    result.producerStreamMap[producerId]?.outboundVideoRtpId?.add(outboundRtcStats)
                                } else if (mediaType == "audio") {
                                    logger.log("Entered else if audio section")
                                    // remoteData starts as null and is set after the loop from
                                    // remoteInboundRtp.
                                    outboundAudio = OutboundAudioStreamStats(
                                        bytesSent = stats["bytesSent"].toString().toDoubleOrNull(),
                                        packetsSent = stats["packetsSent"].toString().toDoubleOrNull(),
                                        retransmittedBytesSent = stats["retransmittedBytesSent"].toString()
                                            .toDoubleOrNull(),
                                        retransmittedPacketsSent = stats["retransmittedPacketsSent"].toString()
                                            .toDoubleOrNull(),
                                        remoteData = null,
                                        nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                    )
                                    logger.log("Outbound Audio Stream Stats: $outboundAudio")
                                    result.outboundAudioRtp[outboundRtcStats] = outboundAudio
                                    result.producerStreamMap[producerId]?.outboundAudioRtpId?.add(outboundRtcStats)
                                    logger.log("Added id to outboundAudioRtpId")
                                }
                                logger.log("outbound-rtp ended!")
                            }
                        }
                    }

                    "remote-inbound-rtp" -> {
                        // A remote-inbound entry is stored under its localId, which the loop after
                        // parsing matches against outbound stream ids. An entry without localId is
                        // not stored.
                        remoteInbound = RemoteInboundStreamStats(
                            jitter = stats["jitter"].toString().toDoubleOrNull(),
                            fractionLost = stats["fractionLost"].toString().toDoubleOrNull(),
                            roundTripTime = stats["roundTripTime"].toString().toDoubleOrNull(),
                            roundTripTimeMeasurements = stats["roundTripTimeMeasurements"].toString()
                                .toDoubleOrNull(),
                            totalRoundTripTime = stats["totalRoundTripTime"].toString().toDoubleOrNull(),
                            packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                            localId = stats["localId"] as String?
                        )
                        val localIdRef = remoteInbound.localId
                        if (localIdRef != null) {
                            result.remoteInboundRtp[localIdRef] = remoteInbound
                        }
                        logger.log("Remote Inbound Stream Stats: $remoteInbound")
                    }

                    "transport" -> {
                        // An unrecognised DTLS state is only logged. The raw value is still stored
                        // in the transport stats.
                        val dtlsStateList = listOf("closed", "connected", "connecting", "failed", "new")
                        val receivedDTLSState = stats["dtlsState"] as String?
                        val identifiedDTLSState = dtlsStateList.firstOrNull { it == receivedDTLSState }

                        if (identifiedDTLSState == null) {
                            logger.log("dtlsState not in identified state of list")
                        }

                        // The ICE role is handled the same way: an unrecognised value is logged
                        // and kept.
                        val iceRoleList = listOf("controlled", "controlling", "unknown")
                        val receivedIceRole = stats["iceRole"] as String?
                        val identifiedIceRole = iceRoleList.firstOrNull { it == receivedIceRole }

                        if (identifiedIceRole == null) {
                            logger.log("iceRole not in identified state of list")
                        }

                        // Missing or non-numeric members become null.
                        val bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull()
                        val bytesSent = stats["bytesSent"].toString().toDoubleOrNull()
                        val roundTripTime = stats["roundTripTime"].toString().toDoubleOrNull()
                        val totalRoundTripTime = stats["totalRoundTripTime"].toString().toDoubleOrNull()
                        val availableOutgoingBitrate = stats["availableOutgoingBitrate"].toString().toDoubleOrNull()
                        val availableIncomingBitrate = stats["availableIncomingBitrate"].toString().toDoubleOrNull()
                        val dtlsCipher = stats["dtlsCipher"] as String?
                        val packetsReceived = stats["packetsReceived"].toString().toDoubleOrNull()
                        val packetsSent = stats["packetsSent"].toString().toDoubleOrNull()

                        // Every transport entry replaces result.transport, so with several
                        // transport entries the last one is kept.
                        transport = WebRtcTransportStats(
                            bytesReceived = bytesReceived,
                            bytesSent = bytesSent,
                            roundTripTime = roundTripTime,
                            totalRoundTripTime = totalRoundTripTime,
                            availableOutgoingBitrate = availableOutgoingBitrate,
                            availableIncomingBitrate = availableIncomingBitrate,
                            dtlsCipher = dtlsCipher,
                            dtlsState = receivedDTLSState,
                            iceRole = receivedIceRole,
                            packetsReceived = packetsReceived,
                            packetsSent = packetsSent,
                        )
                        result.transport = transport
                        logger.log("Transport Stats: $transport")
                    }

                    "candidate-pair" -> {
                        // Only nominated pairs are used. A nominated value of true, "true" or 1
                        // counts, and the last nominated pair in the report wins.
                        val nominatedValue = stats["nominated"]
                        if (nominatedValue != null && parseBoolean(nominatedValue)) {
                            candidatePair = IceCandidatePairStats(
                                bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull(),
                                bytesSent = stats["bytesSent"].toString().toDoubleOrNull(),
                                currentRoundTripTime = stats["currentRoundTripTime"].toString().toDoubleOrNull(),
                                totalRoundTripTime = stats["totalRoundTripTime"].toString().toDoubleOrNull(),
                                availableOutgoingBitrate = stats["availableOutgoingBitrate"].toString()
                                    .toDoubleOrNull(),
                                availableIncomingBitrate = stats["availableIncomingBitrate"].toString()
                                    .toDoubleOrNull()
                            )
                            result.candidatePair = candidatePair
                            logger.log("Candidate Pair: $candidatePair")
                        }
                    }
                }
            }
        }
        // Each outbound stream's remoteData becomes the remote-inbound entry whose localId equals
        // the stream id, or null when there is none.
        result.outboundVideoRtp.forEach {
            val key = it.key
            val value = it.value
            value.remoteData = result.remoteInboundRtp[key]
        }

        result.outboundAudioRtp.forEach {
            val key = it.key
            val value = it.value
            value.remoteData = result.remoteInboundRtp[key]
        }

        // A nominated pair overrides the transport's total round-trip time, outgoing bitrate and
        // round-trip time, the last taken from currentRoundTripTime. Byte counts and incoming
        // bitrate stay as the transport entry reported them.
        if (result.candidatePair != null) {
            if (result.transport != null) {
                result.transport?.totalRoundTripTime = result.candidatePair?.totalRoundTripTime
                result.transport?.availableOutgoingBitrate = result.candidatePair?.availableOutgoingBitrate
                result.transport?.roundTripTime = result.candidatePair?.currentRoundTripTime
            } else {
                val bytesReceived = result.candidatePair?.bytesReceived
                val bytesSent = result.candidatePair?.bytesSent
                val currentRoundTripTime = result.candidatePair?.currentRoundTripTime
                val totalRoundTripTime = result.candidatePair?.totalRoundTripTime
                val availableOutgoingBitrate = result.candidatePair?.availableOutgoingBitrate
                val availableIncomingBitrate = result.candidatePair?.availableIncomingBitrate
                result.transport = WebRtcTransportStats(
                    bytesReceived = bytesReceived,
                    bytesSent = bytesSent,
                    roundTripTime = currentRoundTripTime,
                    totalRoundTripTime = totalRoundTripTime,
                    availableOutgoingBitrate = availableOutgoingBitrate,
                    availableIncomingBitrate = availableIncomingBitrate,
                    dtlsCipher = null,
                    dtlsState = null,
                    iceRole = null,
                    packetsReceived = null,
                    packetsSent = null
                )
            }
        }
        // Runs only when a transport round-trip time exists, whether taken from the transport
        // entry or from a nominated candidate pair, and then replaces it with the largest
        // remote-inbound round-trip time. For example, remote entries of 0.04 and 0.12 seconds
        // give 0.12, with the total round-trip time taken from that same entry, or null where that
        // entry has none. If no remote entry has a round-trip time, the transport's values stay.
        if (result.transport != null && result.transport?.roundTripTime != null &&
            result.remoteInboundRtp.values.any { it.roundTripTime != null }) {
            // The scan starts at 0.0 and replaces the value only on a strictly larger round-trip
            // time, so ties keep the first entry met. If every remote entry reports 0.0, both
            // values come out as 0.0, even where an entry's total is, for example, 0.5.
            var highestRttFound = 0.0
            var totalRttFound: Double? = 0.0
            result.remoteInboundRtp.forEach {
                val value = it.value
                if ((value.roundTripTime != null) && (value.roundTripTime!! > highestRttFound)) {
                    highestRttFound = value.roundTripTime as Double
                    totalRttFound = value.totalRoundTripTime
                }
            }
            result.transport?.roundTripTime = highestRttFound
            result.transport?.totalRoundTripTime = totalRttFound
        }
        return result
    }

    /**
     * Producers without stats are dropped. Each call also remaps their stream ids through
     * generateProducerStreamMap.
     */
    override suspend fun getProducersReport(producers: List<ProducerFacade>): List<ProducerStatistics> {
        return producers.mapNotNull { producer ->
            generateProducerStreamMap(producer, true)
        }
    }

    /**
     * Consumers without stats are dropped, and each call remaps their inbound stream ids.
     */
    override suspend fun getConsumersReport(consumers: List<ConsumerFacade>): List<ConsumerStatistics> {
        return consumers.mapNotNull { consumer ->
            generateConsumerStreamMap(consumer, true)
        }
    }

    override suspend fun getTransportReport(transport: TransportFacade): List<RtcStatsReport> {
        return transport.getStats()
    }

    /**
     * Parses a whole transport's stats in one pass, assigning streams to owners through the stream
     * maps. The transport statistics are passed through with the consuming and producing flags. A
     * producer or consumer list is null when its stale flag was set during parsing.
     */
    override suspend fun getProcessedStats(
        transport: TransportFacade,
        consuming: Boolean,
        producing: Boolean
    ): ProcessedStatsReport {
        val transportStats = getTransportReport(transport)

        val result = parseRTCReport(
            transportStats,
            listOf(
                "transport",
                "candidate-pair",
                "inbound-rtp",
                "outbound-rtp",
                "remote-inbound-rtp"
            )
        )

        // result.transport is null when the report had neither a transport entry nor a nominated
        // candidate pair.
        val transportReport = TransportStatistics(transport.id, consuming, producing, result.transport);
        val producerReport = if (result.staleProducerStreamMap) null else getProducerStatsFromReport(result)
        val consumerReport = if (result.staleConsumerStreamMap) null else getConsumerStatsFromReport(result)
        return ProcessedStatsReport(transportReport, producerReport, consumerReport)
    }

    /**
     * Builds one ProducerStatistics per producer entry, with its video and audio streams in the
     * order their ids were added. Only Error is caught, so any exception thrown here, for example
     * from a non-null assertion, goes to the caller. After a caught Error, the producers compiled
     * before it are still returned.
     */
    override fun getProducerStatsFromReport(report: ParsedRTCStats): List<ProducerStatistics> {
        val producerReport = ArrayList<ProducerStatistics>()

        try {
            for (entry in report.producerStreamMap.entries) {
                // compile producer stats
                val producerId = entry.key
                val producerStats = entry.value

                // Each listed id was stored in outboundVideoRtp at the same time it was added to
                // the list, so the lookup holds for reports built by parseRTCReport.
                val outboundVideoStats =
                    producerStats.outboundVideoRtpId!!.map { report.outboundVideoRtp[it]!! }
                val outboundAudioStats =
                    producerStats.outboundAudioRtpId!!.map { report.outboundAudioRtp[it]!! }

                producerReport.add(
                    ProducerStatistics(
                        producerId,
                        outboundVideoStats,
                        outboundAudioStats
                    )
                )

            }
        } catch (err: Error) {
            logger.logError("getProducersStatsFromReport:  $err, $report")
        }

        return producerReport
    }

    /**
     * Builds one ConsumerStatistics per consumer entry, with the same ordering and the same catch
     * as the producer version. Peer and producer ids come from registration and are null for
     * consumers that were never registered.
     */
    override fun getConsumerStatsFromReport(report: ParsedRTCStats): List<ConsumerStatistics> {
        val consumerReport = ArrayList<ConsumerStatistics>()

        try {
            for (entry in report.consumerStreamMap.entries) {
                // compile consumer stats
                val consumerId = entry.key
                val consumerStats = entry.value

                // Both ids come from the same consumerPeerIdMap entry, so they are either both
                // present or both null.
                val peerId = consumerPeerIdMap[consumerId]?.peerId
                val producerId = consumerPeerIdMap[consumerId]?.producerId
                val inboundVideoStats =
                    consumerStats.inboundVideoRtpId!!.map { report.inboundVideoRtp[it]!! }
                val inboundAudioStats =
                    consumerStats.inboundAudioRtpId!!.map { report.inboundAudioRtp[it]!! }

                consumerReport.add(
                    ConsumerStatistics(
                        consumerId,
                        peerId,
                        producerId,
                        inboundVideoStats,
                        inboundAudioStats
                    )
                )
            }
        } catch (err:Error ) {
            logger.logError("getConsumerStatsFromReport:  $err, $report")
        }
        return consumerReport
    }

    /**
     * Starts a HostConnectivityTest with the given ICE servers, or with the fallback TURN servers
     * when the list is empty. The test's callbacks report to the observer. onHostConnTestDone
     * stores its result so that a later failure report can include it in its IceConnectivity.
     */
    override suspend fun getConnectivity(iceServers: List<IceServer>, observer: TestObserver) {
        try {
            val finalIceServers = iceServers.ifEmpty { fallBackIceServers }

            val config = RtcConfiguration(iceServers = finalIceServers)
            var hostConnTestResult: TestResult? = null;
            var relayConnTestResult: TestResult? = null;
            var reflexiveConnTestResult: TestResult? = null;

            /**
             * onHostConnTestDone callback
             */
            val onHostConnTestDone: suspend (TestResult) -> Unit = { testResult ->
                hostConnTestResult = testResult
                observer.onDone(testResult)
            }

            /**
             * onHostConnTestFailure callback
             */
            val onHostConnTestFailure: (String) -> Unit = { reason ->
                logger.log("Host Connectivity Failed! reason: $reason")
                observer.onFailure(reason, IceConnectivity(
                    hostConnTestResult?.connectivity,
                    relayConnTestResult?.connectivity,
                    reflexiveConnTestResult?.connectivity
                ))
            }

            val hostConnTest = HostConnectivityTest(
                config,
                provider,
                onHostConnTestDone,
                onHostConnTestFailure,
                coroutineScope)
            // The test is started with 5000 and reports through the callbacks above, not through
            // this method's return.
            hostConnTest.start(5000)
        } catch (e: Exception) {
            logger.logError("Error while executing connectivity tests: $e")
            observer.onError(e)
        }
    }

    /**
     * Runs a DataThroughputTest. Completion goes to observer.onDone, and failure goes to onFailure
     * with no connectivity details.
     */
    override suspend fun getThroughput(iceServers: List<IceServer>, observer: TestObserver) {
        try {
            val finalIceServers = iceServers.ifEmpty { fallBackIceServers }

            val config = RtcConfiguration(iceServers = finalIceServers);

            /**
             * testDone callback
             */
            val testDone: (TestResult) -> Unit = { testResult ->
                observer.onDone(testResult)
            }

            /** Test failed callback
             *
             */
            val testFailed: (String) -> Unit = { reason ->
                logger.log("Throughput test failed! Reason: $reason")
                observer.onFailure(reason, null);
            }

            val test = DataThroughputTest(config, provider, testDone, testFailed, coroutineScope);
            // The throughput test is started with 20000, four times the value given to the
            // connectivity test.
            test.start(20000)
        } catch (e: Exception) {
            logger.logError("Error while executing throughput tests: $e")
            observer.onError(e)
        }
    }

    /**
     * A new IPApiService is made for each call, and its result is returned unchanged.
     */
    override suspend fun getIpDetails(): IPDetails {
        val apiService = IPApiService()
        val ipDetails = apiService.getIpDetails()
        return ipDetails
    }

    /**
     * Runs the connectivity and throughput tests and forwards both results together once both have
     * completed. Failures and errors are forwarded as soon as they arrive. If one test fails, the
     * other's result is stored but onDone is never called.
     */
    override suspend fun getNetworkQuality(iceServers: List<IceServer>, observer: TestObserver) {
        try {
            var connTestResult : TestResult? = null
            var throughputTestResult : TestResult? = null

            // Each test reports to the observer once the other one has finished too: whichever
            // finishes second reports both results, connectivity first. Both callbacks hold the
            // same lock, so tests that finish at once on different threads still report.
            val lock = Any()
            // For example, if connectivity completes first, it is only stored. When throughput
            // completes, the observer gets the connectivity result followed by the throughput
            // result.
            val onConnDone: (TestResult) -> Unit = { testResult ->
                synchronized(lock) {
                    connTestResult = testResult
                    if (throughputTestResult != null) {
                        observer.onDone(testResult)
                        observer.onDone(throughputTestResult!!)
                    }
                }
            }
            val onConnFailure: (String, IceConnectivity?) -> Unit = { reason, connectivity ->
                observer.onFailure(reason, connectivity)
            }
            val onErrorCb: (Exception) -> Unit = { e ->
                observer.onError(e)
            }

            val onThroughputDone: (TestResult) -> Unit = { testResult ->
                synchronized(lock) {
                    throughputTestResult = testResult
                    if (connTestResult != null) {
                        observer.onDone(connTestResult!!)
                        observer.onDone(testResult)
                    }
                }
            }
            val onThroughputFailure: (String, IceConnectivity?) -> Unit = { reason, connectivity ->
                observer.onFailure(reason, connectivity)
            }

            val connTestObserver = InternalTestObserver(onConnDone, onConnFailure, onErrorCb)
            val throughputTestObserver = InternalTestObserver(onThroughputDone, onThroughputFailure, onErrorCb)

            // The connectivity test is started first, then the throughput test, each with its own
            // InternalTestObserver.
            getConnectivity(iceServers, connTestObserver)
            getThroughput(iceServers, throughputTestObserver)

        } catch (e: Exception) {
            logger.logError("Error while executing network quality test: $e")
            observer.onError(e)
        }
    }

    /**
     * Looks up IP details first, then runs the network quality tests and forwards their outcomes
     * to the observer. runBlocking holds the calling thread until getIpDetails returns. An
     * exception from that lookup is caught below and sent to onError before any test starts.
     */
    override suspend fun getNetworkInfo(iceServers: List<IceServer>, observer: TestObserver) {
        try {
            val ipDetails = runBlocking {
                getIpDetails()
            }

            val onDoneCb: (TestResult) -> Unit = { testResult ->
                observer.onDone(testResult)
            }
            val onFailureCb: (String, IceConnectivity?) -> Unit = { reason, connectivity ->
                observer.onFailure(reason, connectivity)
            }
            val onErrorCb: (Exception) -> Unit = { e ->
                observer.onError(e)
            }

            // Wraps the caller's observer so that done, failure and error from the quality tests
            // reach it unchanged.
            val resultObserver = InternalTestObserver(onDoneCb, onFailureCb, onErrorCb)

            getNetworkQuality(iceServers, resultObserver)
        } catch (e: Exception) {
            logger.logError("Error while executing network quality test: $e")
            observer.onError(e)
        }
    }
}
