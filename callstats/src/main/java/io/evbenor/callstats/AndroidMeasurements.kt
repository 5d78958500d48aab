/*
 * Collects WebRTC statistics for mediasoup producers, consumers and transports, and runs network
 * diagnostics. Registering a producer or consumer decodes its JSON stats and records which RTP
 * stream ids belong to it. parseRTCReport then uses those maps to group a report's entries by
 * owner, link outbound streams to their remote-inbound data and fill in the transport's round-trip
 * values. While parsing inbound streams it also keeps per-consumer packet counters and tells the
 * CallStatsObserver when a consumer's audio or video stalls or resumes. The diagnostic methods
 * start asynchronous tests whose callbacks share result holders and report to a TestObserver.
 */
package io.evbenor.callstats

import android.app.Application
import io.evbenor.callstats.api.IPApiService
import io.evbenor.callstats.events.TransportStatistics
import io.evbenor.callstats.models.AppDataType
import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.models.WebRtcStatsType
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.observers.InternalTestObserver
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.tests.DataThroughputTest
import io.evbenor.callstats.tests.HostConnectivityTest
import io.evbenor.callstats.tests.ReflexiveConnectivityTest
import io.evbenor.callstats.tests.RelayConnectivityTest
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.JsonHandler
import io.evbenor.callstats.utils.Logger
import io.evbenor.mediasoup.Consumer
import io.evbenor.mediasoup.Producer
import io.evbenor.mediasoup.Transport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.webrtc.PeerConnection

/**
 * Android-specific implementation of measurements.
 * Handles WebRTC statistics collection
 */
class AndroidMeasurements(
    internal val provider: DependencyProvider,
    internal val context: Application,
    private val callStatsObserver: CallStatsObserver
) : Measurements<Producer, Consumer, Transport, PeerConnection.IceServer> {
    /**
     * Decodes every stats string in this class; the Double? casts further down rely on Gson
     * reading JSON numbers in untyped maps as Double.
     */
    private val jsonHandler = JsonHandler()

    /**
     * A var, so the logger taken from the provider can be replaced after construction.
     */
    internal var logger: Logger = provider.logger

    /**
     * Maps an outbound-rtp stats id to the producer that owns it. Filled in by
     * generateProducerStreamMap and emptied per producer by deregisterProducer; parseRTCReport
     * treats any outbound id missing here as stale.
     */
    private val outboundProducerMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Maps an inbound-rtp stats id to its consumer. Only the first inbound-rtp entry of each
     * consumer's report is stored.
     */
    private val inboundConsumerMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Keyed by consumer id; supplies the peer id and producer id that getConsumerStatsFromReport
     * attaches to each ConsumerStatistics.
     */
    private val consumerPeerIdMap: MutableMap<String, ConsumerPeerIdValue> = mutableMapOf()
    /**
     * Holds the last seen audio and video packetsReceived for each consumer. Entries are created
     * lazily with 0.0 counts the first time a consumer's inbound stream is parsed.
     */
    private val overallConsumerStatsMap: MutableMap<String, OverallConsumerStatsValue> =
        mutableMapOf()
    /**
     * Consumer ids whose video is currently counted as stalled; membership decides whether a
     * resume is reported.
     */
    private var consumerIdsWithFreezedVideo = mutableSetOf<String>()

    /**
     * Same role as the video set, but for audio.
     */
    private var consumerIdsWithFreezedAudio = mutableSetOf<String>()

    // Used when the caller supplies no ICE servers
    private val fallBackIceServers: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("turn:turn.relay.example:443?transport=tcp").setUsername(
            "<TURN_USERNAME>"
        ).setPassword("<TURN_PASSWORD>").createIceServer(),
        PeerConnection.IceServer.builder("turn:turn.relay.example:3478?transport=udp").setUsername(
            "<TURN_USERNAME>"
        ).setPassword("<TURN_PASSWORD>").createIceServer()
    )

    /**
     * Maps the producer's stream ids without building statistics. A decoding error is logged and
     * swallowed inside generateProducerStreamMap.
     */
    override fun registerProducer(producer: Producer) {
        // With parse false the report is decoded and only its stream ids are mapped to the producer.
        generateProducerStreamMap(producer, false)
    }

    /**
     * Detects a video stall by comparing the new packetsReceived with the count stored at the last
     * parse of this consumer. Each parse of the consumer's stats advances the counter, so parsing
     * the same snapshot twice in a row reports a stall.
     */
    override fun processInboundConsumerVideoStats(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundVideoStreamStats
    ) {
        // An unchanged count means no video packets arrived since the last parse. For example, a
        // stored 1200 followed by 1200 triggers "pause". The stored value is not updated on this
        // path, and "pause" is sent again on every parse that still reads 1200.
        if (overallConsumerStatsValue.totalVideoPacketReceived == streamStatsData.packetsReceived) {
            consumerIdsWithFreezedVideo.add(consumerId)
            logger.log("video freezed for consumer id: $consumerId")
            callStatsObserver.onReceivingConsumerVideoStatus("pause", consumerId)
        } else {
            // Progress is stored as the new baseline. For example, 1200 becoming 1250 stores 1250,
            // and "resume" is sent only if the consumer was in the stalled set, so it fires once
            // per stall.
            overallConsumerStatsValue.totalVideoPacketReceived = streamStatsData.packetsReceived
            if (consumerIdsWithFreezedVideo.contains(consumerId)) {
                logger.log("video working fine for consumer id: $consumerId")
                consumerIdsWithFreezedVideo.remove(consumerId)
                callStatsObserver.onReceivingConsumerVideoStatus("resume", consumerId)
            }
        }
    }

    /**
     * Audio version of the video check, using its own counter and stalled set. Audio and video
     * stall independently for the same consumer.
     */
    override fun processInboundConsumerAudioStats(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundAudioStreamStats
    ) {
        // An equal count means no audio packets arrived since the previous parse. "pause" is
        // repeated on each such parse.
        if (overallConsumerStatsValue.totalAudioPacketReceived == streamStatsData.packetsReceived) {
            consumerIdsWithFreezedAudio.add(consumerId)
            logger.log("audio freezed for consumer id: $consumerId")
            callStatsObserver.onReceivingConsumerAudioStatus("pause", consumerId)
        } else {
            // New baseline; "resume" goes out only on the first progress after a stall.
            overallConsumerStatsValue.totalAudioPacketReceived = streamStatsData.packetsReceived
            if (consumerIdsWithFreezedAudio.contains(consumerId)) {
                logger.log("audio working fine for consumer id: $consumerId")
                consumerIdsWithFreezedAudio.remove(consumerId)
                callStatsObserver.onReceivingConsumerAudioStatus("resume", consumerId)
            }
        }
    }

    /**
     * Maps the consumer's inbound stream id first, then records its producer and peer.
     * consumer.appData must be JSON holding a string "peerId"; otherwise the cast throws here,
     * outside any catch.
     */
    override fun registerConsumer(consumer: Consumer) {
        generateConsumerStreamMap(consumer, false)
        // appData is decoded into an untyped map only to read the "peerId" key.
        val parsedAppData: Map<*, *> = jsonHandler.gson.fromJson(
            consumer.appData, AppDataType().type
        )
        // The ConsumerPeerIdValue is keyed by consumer id, so registering the same consumer again
        // overwrites its entry.
        consumerPeerIdMap[consumer.id] = ConsumerPeerIdValue(
            consumer.producerId, parsedAppData["peerId"] as String
        )
    }

    /**
     * Generate producer stream map from RTC statistics
     */
    override fun generateProducerStreamMap(producer: Producer, parse: Boolean): ProducerStatistics? {
        // Any exception from decoding, casts or parsing is logged, and null is returned.
        // getProducersReport then leaves this producer out of its list.
        try {
            var result: ProducerStatistics? = null
            // producer.stats is expected to be a JSON array of stats objects, each with at least
            // "type" and "id".
            val reportList: List<Map<*, *>> = jsonHandler.gson.fromJson(
                producer.stats,
                WebRtcStatsType().type
            )
            // The filter leaves out transport and candidate-pair entries, so the parsed result
            // carries only stream data for this producer.
            if (parse) {
                val producerStream =
                    parseRTCReport(reportList, listOf("outbound-rtp", "remote-inbound-rtp"), producer.id)
                logger.log("Producer Stats: $producerStream")

                // Only the first ProducerStatistics is returned. It is null when no mapped
                // outbound stream was found, which also happens on the very first parse of a new
                // producer.
                result = getProducerStatsFromReport(producerStream).getOrNull(0)
            }
            // Every outbound-rtp id (one per simulcast layer) is mapped to this producer; the
            // mapping is written after parsing, so a stream first seen here counts as stale in
            // this parse and is found on the next one.
            for (report in reportList) {
                val type = report["type"]
                val id = report["id"]
                if (type != null && type == "outbound-rtp" && id != null) {
                    outboundProducerMap[id as String] = producer.id
                }
            }
            return result
        } catch (ex: Exception) {
            logger.logError("Error in generateProducerStreamMap: $ex")
            return null
        }
    }

    /**
     * Works like generateProducerStreamMap, but for inbound-rtp streams. Exceptions are logged,
     * and null is returned so getConsumersReport skips the consumer.
     */
    override fun generateConsumerStreamMap(consumer: Consumer, parse: Boolean): ConsumerStatistics? {
        try {
            var result: ConsumerStatistics? = null
            val parsedReport: List<Map<*, *>> = jsonHandler.gson.fromJson(
                consumer.stats,
                WebRtcStatsType().type
            )
            // With the inbound-only filter, the parse also updates the stall counters for this
            // consumer.
            if (parse) {
                val consumerStream =
                    parseRTCReport(parsedReport, listOf("inbound-rtp"), consumer.id)
                result = getConsumerStatsFromReport(consumerStream).getOrNull(0)
            }
            // The mapping is written after parsing, so streams first seen in this call count as
            // stale until the next parse.
            for (report in parsedReport) {
                val type = report["type"]
                val id = report["id"]
                if (type != null && type == "inbound-rtp" && id != null) {
                    inboundConsumerMap[id as String] = consumer.id
                    // Stops at the first inbound-rtp entry, so one stream id per consumer is
                    // mapped, even if the report lists both audio and video.
                    break
                }
            }
            return result
        } catch (ex: Exception) {
            logger.logError("Error in generateConsumerStreamMap: $ex")
            return null
        }
    }

    /**
     * Iterates over a copy, because entries are removed from the live map during the loop. Every
     * stream id pointing at this producer is dropped.
     */
    override fun deregisterProducer(producer: Producer) {
        outboundProducerMap.toMap().forEach { (k, v) ->
            if (v == producer.id) outboundProducerMap.remove(k)
        }
    }

    /**
     * Removes every inbound stream id and the peer mapping for this consumer. Its packet counters
     * and stalled-set entries are not touched here.
     */
    override fun deregisterConsumer(consumer: Consumer) {
        inboundConsumerMap.toMap().forEach { (k, v) ->
            if (v == consumer.id) inboundConsumerMap.remove(k)
        }
        consumerPeerIdMap.remove(consumer.id)
    }

    /**
     * Parse RTC report from WebRTC statistics
     */
    override fun parseRTCReport(
        statsList: List<Map<*, *>>,
        statsTypeFilter: List<String>,
        ownerId: String
    ): ParsedRTCStats {
        // The result is filled per entry type and then post-processed. Stream stats are keyed by
        // stats id, and producerStreamMap and consumerStreamMap list those ids per owner.
        val result = ParsedRTCStats()
        // Holds the most recent remote-inbound-rtp entry; audio streams parsed after it take it as
        // provisional remoteData.
        var remoteInboundStreamStats: RemoteInboundStreamStats? = null
        // Entry order matters: a remote-inbound entry reaches only the audio streams parsed after
        // it, and a later nominated candidate pair replaces an earlier one.
        for (stats in statsList) {
            // Entries without a type are skipped.
            val statsType = stats["type"] ?: continue
            // Entry types not listed in the filter are ignored, so callers choose which sections
            // of the result get filled.
            statsTypeFilter.firstOrNull { it == statsType } ?: continue
            logger.log("Current Stats Type: $statsType")
            when (statsType) {
                "candidate-pair" -> {
                    // Only nominated pairs count; the last one in the list wins.
                    val nominated: Any? = stats["nominated"]
                    if (nominated != null && nominated as Boolean) {
                        val candidatePair = IceCandidatePairStats(
                            stats["bytesReceived"] as Double?,
                            stats["bytesSent"] as Double?,
                            stats["currentRoundTripTime"] as Double?,
                            stats["totalRoundTripTime"] as Double?,
                            stats["availableOutgoingBitrate"] as Double?
                        )
                        result.candidatePair = candidatePair
                        logger.log("Candidate Pair: $candidatePair")
                    }
                }

                "transport" -> {
                    // The dtlsState and iceRole lists are only checked so that unknown values get
                    // logged; the values are kept unchanged in the transport stats.
                    val dtlsStateList = listOf("closed", "connected", "connecting", "failed", "new")
                    dtlsStateList.firstOrNull { it == stats["dtlsState"] as String? }
                        ?: logger.log("dtlsState not in identified state of list")
                    val iceRoleList = listOf("controlled", "controlling", "unknown")
                    iceRoleList.firstOrNull { it == stats["iceRole"] as String? }
                        ?: logger.log("iceRole not in identified state of list")
                    val transport = WebRtcTransportStats(
                        stats["bytesReceived"] as Double?,
                        stats["bytesSent"] as Double?,
                        stats["roundTripTime"] as Double?,
                        stats["totalRoundTripTime"] as Double?,
                        stats["availableOutgoingBitrate"] as Double?,
                        stats["dtlsCipher"] as String?,
                        stats["dtlsState"] as String?,
                        stats["iceRole"] as String?,
                        stats["packetsReceived"] as Double?,
                        stats["packetsSent"] as Double?,
                    )
                    // A later transport entry replaces an earlier one.
                    result.transport = transport
                    logger.log("Transport Stats: $transport")
                }

                "remote-inbound-rtp" -> {
                    // Stored by localId, the id of the outbound stream this data describes.
                    // Entries without a localId are parsed but left out of the map.
                    remoteInboundStreamStats = RemoteInboundStreamStats(
                        stats["jitter"] as Double?,
                        stats["fractionLost"] as Double?,
                        stats["roundTripTime"] as Double?,
                        stats["roundTripTimeMeasurements"] as Double?,
                        stats["totalRoundTripTime"] as Double?,
                        stats["packetsLost"] as Double?,
                        stats["localId"] as String?
                    )
                    if (remoteInboundStreamStats.localId != null) result.remoteInboundRtp[remoteInboundStreamStats.localId!!] =
                        remoteInboundStreamStats
                    logger.log("Remote Inbound Stream Stats: $remoteInboundStreamStats")
                }

                "outbound-rtp" -> {
                    // Outbound entries without an id cannot be mapped and are skipped.
                    val id = stats["id"] as String?
                    if (id == null) {
                        logger.log("Continuing")
                        continue
                    }
                    val producerId = outboundProducerMap[id] ?: ownerId
                    // Only "video" and "audio" media types go on; anything else is skipped before
                    // the mapping check.
                    val mediaType = stats["mediaType"]
                    val foundMediaType =
                        listOf("video", "audio").firstOrNull { it == mediaType }
                    logger.log("Media Type: $mediaType and foundMediaType: $foundMediaType")
                    if (foundMediaType == null) continue
                    // An unmapped id marks the whole result as having a stale producer map.
                    // getProcessedStats then returns no producer statistics for this report.
                    if (outboundProducerMap[id] == null) {
                        result.staleProducerStreamMap = true
                        //                            ? Do we need to stop in this case?
                        logger.log("Continuing because outboundProducerMap does not contain given id")
                        continue;
                    }
                    // The producer's entry is made with its first outbound stream; every stream of
                    // the producer, one per simulcast layer, is then added to its lists.
                    if (!result.producerStreamMap.containsKey(producerId)) {
                        logger.log("producer id not found in producerStreamMap")
                        result.producerStreamMap[producerId] =
                            ParsedProducerStats(outboundVideoRtpId = mutableListOf<String>(), outboundAudioRtpId = mutableListOf<String>())
                    } else logger.log("producer id found in producerStreamMap")
                    if (mediaType == "video") {
                        val decoderImplementation = stats["decoderImplementation"]
                        // Video entries whose decoderImplementation is "unknown" are skipped.
                        if (decoderImplementation != null && decoderImplementation == "unknown")
                            continue
                        // Built from the outbound entry's own fields as a placeholder. After the
                        // loop it is replaced by the matching remote-inbound entry, or by null.
                        val remoteInboundStreamStats = RemoteInboundStreamStats(
                            stats["jitter"] as Double?,
                            stats["fractionLost"] as Double?,
                            stats["roundTripTime"] as Double?,
                            stats["roundTripTimeMeasurements"] as Double?,
                            stats["totalRoundTripTime"] as Double?,
                            stats["packetsLost"] as Double?,
                            stats["localId"] as String?
                        )
                        val outboundVideoStreamStats = OutboundVideoStreamStats(
                            stats["hugeFramesSent"] as Double?,
                            stats["pliCount"] as Double?,
                            stats["qpSum"] as Double?,
                            stats["framesEncoded"] as Double?,
                            stats["framesSent"] as Double?,
                            stats["keyFramesEncoded"] as Double?,
                            stats["encoderImplementation"] as String?,
                            stats["qualityLimitationReason"] as String?,
                            stats["qualityLimitationResolutionChanges"] as Double?,
                            stats["totalEncodeTime"] as Double?,
                            stats["totalPacketSendDelay"] as Double?,
                            stats["frameHeight"] as Double?,
                            stats["frameWidth"] as Double?,
                            stats["droppedFrames"] as Double?,
                            stats["frameRateMean"] as Double?,
                            stats["framesDropped"] as Double?,
                            stats["framesPerSecond"] as Double?,
                            stats["firCount"] as Double?,
                            stats["bytesSent"] as Double?,
                            stats["packetsSent"] as Double?,
                            stats["retransmittedBytesSent"] as Double?,
                            stats["retransmittedPacketsSent"] as Double?,
                            remoteData = remoteInboundStreamStats,
                            stats["nackCount"] as Double?
                        )
                        logger.logDebug("Outbound Video Stream Stats: $outboundVideoStreamStats")
                        // The stats and the id are added together. getProducerStatsFromReport
                        // depends on every listed id having a stats entry.
                        result.outboundVideoRtp[id] = outboundVideoStreamStats
                        result.producerStreamMap[producerId]?.outboundVideoRtpId?.add(id)
                    } else if (mediaType == "audio") {
                        logger.log("Entered else if audio section")
                        // remoteData here is whatever remote-inbound entry came before this one.
                        // It is also replaced after the loop.
                        val outboundAudioStreamStats = OutboundAudioStreamStats(
                            stats["bytesSent"] as Double?,
                            stats["packetsSent"] as Double?,
                            stats["retransmittedBytesSent"] as Double?,
                            stats["retransmittedPacketsSent"] as Double?,
                            remoteData = remoteInboundStreamStats,
                            stats["nackCount"] as Double?
                        )
                        logger.logDebug("Outbound Audio Stream Stats: $outboundAudioStreamStats")
                        result.outboundAudioRtp[id] = outboundAudioStreamStats
                        logger.log("outboundAudioRtp set with: $outboundAudioStreamStats")
                        result.producerStreamMap[producerId]?.outboundAudioRtpId?.add(id)
                        logger.log("Added id to outboundAudioRtpId")
                    }
                    logger.log("outbound-rtp ended!")
                }

                "inbound-rtp" -> {
                    // Inbound entries without an id are skipped.
                    val id = stats["id"] ?: continue
                    val consumerId = inboundConsumerMap[id as String] ?: ownerId
                    // The counters are created before the media-type and stale checks, so even a
                    // skipped stream leaves a zeroed entry for its consumer.
                    val overallStatsForConsumer = overallConsumerStatsMap.getOrPut(consumerId) {
                        OverallConsumerStatsValue(
                            totalVideoPacketReceived = 0.0, totalAudioPacketReceived = 0.0
                        )
                    }
                    val mediaType = stats["mediaType"] ?: continue
                    listOf("video", "audio").firstOrNull { it == mediaType } ?: continue
                    // An unmapped inbound id sets the stale consumer flag and is skipped, just as
                    // on the outbound side.
                    if (inboundConsumerMap[id] == null) {
                        result.staleConsumerStreamMap = true
                        //                            ? Do we need to stop in this case?
                        continue
                    }
                    // Stats are built only for the first inbound stream of each consumer in a
                    // report. This matches generateConsumerStreamMap, which maps one stream id per
                    // consumer.
                    if (!result.consumerStreamMap.containsKey(consumerId)) {
                        result.consumerStreamMap[consumerId] =
                            ParsedConsumerStats(inboundVideoRtpId = mutableListOf<String>(), inboundAudioRtpId = mutableListOf<String>())
                        if (mediaType == "video") {
                            val decoderImplementation = stats["decoderImplementation"]
                            // An "unknown" decoder skips the video stats, leaving the consumer
                            // with empty id lists.
                            if (decoderImplementation != null && decoderImplementation == "unknown")
                                continue
                            val inboundVideoStreamStats = InboundVideoStreamStats(
                                stats["framesDecoded"] as Double?,
                                stats["keyFramesDecoded"] as Double?,
                                stats["framesReceived"] as Double?,
                                stats["decoderImplementation"] as String?,
                                stats["frameHeight"] as Double?,
                                stats["frameWidth"] as Double?,
                                stats["droppedFrames"] as Double?,
                                stats["frameRateMean"] as Double?,
                                stats["framesDropped"] as Double?,
                                stats["framesPerSecond"] as Double?,
                                stats["firCount"] as Double?,
                                stats["bytesReceived"] as Double?,
                                stats["packetsReceived"] as Double?,
                                stats["packetsLost"] as Double?,
                                stats["jitter"] as Double?,
                                stats["nackCount"] as Double?
                            )
                            // The stats and the id are stored together, so the later !! lookups in
                            // getConsumerStatsFromReport find a match.
                            result.inboundVideoRtp[id] = inboundVideoStreamStats
                            result.consumerStreamMap[consumerId]?.inboundVideoRtpId?.add(id)
                            // Runs the stall check as a side effect of parsing, with the
                            // consumer's shared counter object.
                            processInboundConsumerVideoStats(
                                consumerId, overallStatsForConsumer, inboundVideoStreamStats
                            )
                        } else if (mediaType == "audio") {
                            val inboundAudioStreamStats = InboundAudioStreamStats(
                                stats["audioLevel"] as Double?,
                                stats["concealedSamples"] as Double?,
                                stats["concealmentEvents"] as Double?,
                                stats["jitterBufferDelay"] as Double?,
                                stats["jitterBufferEmittedCount"] as Double?,
                                stats["totalAudioEnergy"] as Double?,
                                stats["totalSamplesDuration"] as Double?,
                                stats["totalSamplesReceived"] as Double?,
                                stats["bytesReceived"] as Double?,
                                stats["packetsReceived"] as Double?,
                                stats["packetsLost"] as Double?,
                                stats["jitter"] as Double?,
                                stats["nackCount"] as Double?
                            )
                            // Stored together with the id in consumerStreamMap, as on the video
                            // side.
                            result.inboundAudioRtp[id] = inboundAudioStreamStats
                            result.consumerStreamMap[consumerId]?.inboundAudioRtpId?.add(id)
                            // Audio stall check, using the same counter object as the video check.
                            processInboundConsumerAudioStats(
                                consumerId, overallStatsForConsumer, inboundAudioStreamStats
                            )
                        }
                    }
                }
            }
        }
        logger.log("Got her2e")
        //      Fill in shared data
        result.outboundVideoRtp.forEach { (id: String?, streamStats: OutboundVideoStreamStats) ->
            streamStats.remoteData = result.remoteInboundRtp[id]
        }
        result.outboundAudioRtp.forEach { (id: String?, streamStats: OutboundAudioStreamStats) ->
            streamStats.remoteData = result.remoteInboundRtp[id]
        }
        //   Populate transport box with data from other places
        if (result.candidatePair != null) {
            // The candidate pair's timing and bitrate fields take precedence over the transport
            // entry's. The byte counts and DTLS/ICE fields stay from the transport entry.
            result.candidatePair?.let { candidatePair: IceCandidatePairStats ->
                if (result.transport != null) {
//                    Get any fields that may be missing from media stream objects
                    val transport = result.transport
                    transport?.totalRoundTripTime = candidatePair.totalRoundTripTime
                    transport?.availableOutgoingBitrate = candidatePair.availableOutgoingBitrate
                    transport?.roundTripTime = candidatePair.currentRoundTripTime
                } else {
                    // With no transport entry, one is built from the candidate pair. Cipher, DTLS
                    // state, ICE role and packet counts stay null.
                    result.transport = WebRtcTransportStats(
                        candidatePair.bytesReceived,
                        candidatePair.bytesSent,
                        candidatePair.currentRoundTripTime,
                        candidatePair.totalRoundTripTime,
                        candidatePair.availableOutgoingBitrate,
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                }
            }
        }
        //        Get max round trip time and corresponding round trip total time for remote inbound rtp box
        // Without a remote-inbound round-trip time (a receive-only transport) the transport's own
        // values stay.
        if (result.transport?.roundTripTime != null && result.remoteInboundRtp.values.any { it.roundTripTime != null }) {
            // The maximum starts at 0.0, so only positive round-trip times replace it. For
            // example, remote entries with RTT 0.05 (total 1.2) and 0.12 (total 3.4) give the
            // transport RTT 0.12 and total 3.4.
            var maxRoundTripTime = 0.0
            var correspondingTotalRoundTrip: Double? = 0.0
            for (transport: RemoteInboundStreamStats in result.remoteInboundRtp.values) {
                transport.roundTripTime?.let {
                    if (it > maxRoundTripTime) {
                        maxRoundTripTime = it
                        // A stream without totalRoundTripTime leaves the total unknown (null).
                        correspondingTotalRoundTrip = transport.totalRoundTripTime
                    }
                }
            }
            // Overwrites the value set from the candidate pair, so the largest remote-inbound
            // round-trip time wins whenever one exists.
            result.transport?.roundTripTime = maxRoundTripTime
            result.transport?.totalRoundTripTime = correspondingTotalRoundTrip
        }
        // Stats types absent from the report, or filtered out, leave their sections empty or null.
        return result
    }

    /**
     * Get producers report from WebRTC producers
     */
    override fun getProducersReport(producers: List<Producer>): List<ProducerStatistics> {
        // Each producer's stats are parsed and returned. Producers whose stats fail to decode, or
        // yield no mapped stream, are left out, so the list can be shorter than the input. Input
        // order is kept.
        val result: MutableList<ProducerStatistics> = mutableListOf()
        for (producer in producers) {
            val mediaStats = generateProducerStreamMap(producer, true)
            if (mediaStats != null) result += mediaStats
        }
        return result
    }

    /**
     * Get consumers report from WebRTC consumers
     */
    override fun getConsumersReport(consumers: List<Consumer>): List<ConsumerStatistics> {
        // Parsing here also advances each consumer's stall counters. Consumers without a result
        // are left out of the list.
        val result: MutableList<ConsumerStatistics> = mutableListOf()
        for (consumer in consumers) {
            val mediaStats = generateConsumerStreamMap(consumer, true)
            if (mediaStats != null) result += mediaStats
        }
        return result
    }

    override fun getTransportReport(transport: Transport): List<Map<String, Any>> {
        // Decodes the transport's JSON stats unchanged; no filtering is done here.
        val stats: List<Map<String, Any>> = jsonHandler.gson.fromJson(
            transport.stats, WebRtcStatsType().type
        )
        return stats
    }

    override fun getProcessedStats(
        transport: Transport, consuming: Boolean, producing: Boolean
    ): ProcessedStatsReport {
        // A transport's stats can include all entry types, so every section of the parsed result
        // may be filled.
        val report = getTransportReport(transport)
        val processedStats = parseRTCReport(
            report, listOf(
                "transport",
                "candidate-pair",
                "inbound-rtp",
                "outbound-rtp",
                "remote-inbound-rtp"
            )
        )
        // The consuming and producing flags are passed through unchanged with the parsed transport
        // stats.
        val transportStats = TransportStatistics(
            transport.id, consuming, producing, processedStats.transport
        )
        // If any stream was unmapped, producer stats become null rather than a partial list.
        // Consumer stats follow the same rule.
        val producerStats =
            if (!processedStats.staleProducerStreamMap) getProducerStatsFromReport(processedStats) else null;
        val consumerStats =
            if (!processedStats.staleConsumerStreamMap) getConsumerStatsFromReport(processedStats) else null

        return ProcessedStatsReport(transportStats, producerStats, consumerStats)
    }

    override fun getProducerStatsFromReport(report: ParsedRTCStats): List<ProducerStatistics> {
        val producerReport: MutableList<ProducerStatistics> = mutableListOf()
        try {
            // Turns each owner's id lists into a ProducerStatistics, with its video and audio
            // stats in the order they were parsed.
            report.producerStreamMap.forEach { (producerId: String, allRtpIds: ParsedProducerStats) ->
                val video =
                    allRtpIds.outboundVideoRtpId.map {
                        // Relies on parseRTCReport adding each id together with its stats entry.
                        report.outboundVideoRtp[it]!!
                    }
                val audio =
                    allRtpIds.outboundAudioRtpId.map {
                        report.outboundAudioRtp[it]!!
                    }
                producerReport.add(ProducerStatistics(producerId, video, audio))
            }
        } catch (err: Error) {
            logger.logError("getProducersStatsFromReport:  $err, $report")
        }
        return producerReport
    }

    override fun getConsumerStatsFromReport(report: ParsedRTCStats): List<ConsumerStatistics> {
        val consumerReport: MutableList<ConsumerStatistics> = mutableListOf()
        try {
            // Same conversion for consumers.
            report.consumerStreamMap.forEach { (consumerId: String, allConsumerRtpIds: ParsedConsumerStats) ->
                val video = allConsumerRtpIds.inboundVideoRtpId.map {
                    report.inboundVideoRtp[it]!!
                }
                val audio = allConsumerRtpIds.inboundAudioRtpId.map {
                    report.inboundAudioRtp[it]!!
                }
                // Peer id and producer id come from registerConsumer and are null for a consumer
                // that was never registered.
                consumerReport.add(
                    ConsumerStatistics(
                        consumerId, consumerPeerIdMap[consumerId]?.peerId, consumerPeerIdMap[consumerId]?.producerId, video, audio
                    )
                )
            }
        } catch (err: Error) {
            logger.logError("getConsumerStatsFromReport:  $err, $report")
        }
        return consumerReport
    }

    /**
     * Get connectivity information for ICE servers
     */
    override fun getConnectivity(
        iceServers: List<PeerConnection.IceServer>, observer: TestObserver
    ) {
        try {
            // An empty list falls back to the built-in TURN servers.
            val iceServers = iceServers.ifEmpty { fallBackIceServers }
            val config = PeerConnection.RTCConfiguration(iceServers)
            // These holders are shared between the callbacks, so a later failure can report
            // whichever test results already arrived; tests that have not finished report null.
            val hostConnTestResult = Ref.ObjectRef<TestResult?>()
            val relayConnTestResult = Ref.ObjectRef<TestResult?>()
            val reflexiveConnTestResult = Ref.ObjectRef<TestResult?>()

            // The done callback receives the config, the observer and every holder, so it can
            // carry on with the relay and reflexive stages after the host test.
            val onHostConnTestDone = HostConnTestDoneCallback(
                hostConnTestResult, this, config, relayConnTestResult, reflexiveConnTestResult, observer
            )
            val onHostConnTestFailure = { reason: String ->
                logger.log("Host Connectivity Failed! reason: $reason")
                observer.onFailure(
                    reason, IceConnectivity(
                        hostConnTestResult.element?.connectivity,
                        relayConnTestResult.element?.connectivity,
                        reflexiveConnTestResult.element?.connectivity
                    )
                )
            }
            // start returns at once, and results arrive through the callbacks. Only exceptions
            // thrown while setting up or starting reach the catch below.
            val hostConnTest = HostConnectivityTest(
                config, context, provider, onHostConnTestDone, onHostConnTestFailure
            )
            // The host test gets 5000 ms, relay and reflexive 7000 ms each; the throughput test
            // below gets 20000 ms.
            hostConnTest.start(5000L)
        } catch (ex: Exception) {
            logger.logError("Error while executing connectivity tests: $ex")
            observer.onError(ex)
        }
    }

    override fun getThroughput(iceServers: List<PeerConnection.IceServer>, observer: TestObserver) {
        try {
            // Falls back to the same built-in servers when the list is empty.
            val iceServers = iceServers.ifEmpty { fallBackIceServers }
            val config = PeerConnection.RTCConfiguration(iceServers)

            // Success is passed to the observer through ThroughputTestDoneCallback; failure
            // reports no partial result.
            val testDone = ThroughputTestDoneCallback(observer)

            val testFailed = { reason: String ->
                logger.log("Throughput test failed! Reason: $reason")
                observer.onFailure(reason, null)
            }

            val throughputTest = DataThroughputTest(
                config, context, provider, testDone, testFailed
            )
            throughputTest.start(20000L)
        } catch (ex: Exception) {
            logger.logError("Error while executing throughput tests: $ex")
            observer.onError(ex)
        }
    }

    override suspend fun getIpDetails(): IPDetails {
        // A new service instance is created for each call.
        return IPApiService().getIpDetails()
    }

    override fun getNetworkQuality(
        iceServers: List<PeerConnection.IceServer>, observer: TestObserver
    ) {
        try {
            // Each test writes its result into its own holder. Both done callbacks read both
            // holders to see whether the other test has already finished.
            val connTestResult = Ref.ObjectRef<IceConnectivity?>()
            val throughputTestResult = Ref.ObjectRef<ThroughputInformation?>()

            // The connectivity and throughput tests run at the same time; whichever finishes
            // second emits the combined result, and onDone fires only when both have succeeded.
            // Either test failing forwards its failure on its own, so the observer may get
            // onFailure twice, or onFailure after nothing else.
            val connTestObserver = InternalTestObserver(
                NetworkQualityConnDoneCallback(connTestResult, throughputTestResult, observer),
                NetworkQualityConnFailureCallback(observer),
                NetworkQualityErrorCallback(observer)
            )

            val throughputTestObserver = InternalTestObserver(
                NetworkQualityThroughputDoneCallback(throughputTestResult, connTestResult, observer),
                NetworkQualityThroughputFailureCallback(observer),
                NetworkQualityErrorCallback(observer)
            )

            // getConnectivity catches its own setup exceptions, so a failure there does not stop
            // the throughput test from starting.
            getConnectivity(iceServers, connTestObserver)
            getThroughput(iceServers, throughputTestObserver)

        } catch (ex: Exception) {
            logger.logError("Error while executing network quality test: $ex")
            observer.onError(ex)
        }
    }

    override fun getNetworkInfo(
        iceServers: List<PeerConnection.IceServer>, observer: TestObserver
    ) {
        try {
            // Blocks the calling thread until the IP lookup returns. If the lookup throws, no test
            // starts and the observer gets onError.
            val ipDetails = runBlocking { getIpDetails() }

            // The IP details, fetched up front, are handed to the done callback and combined there
            // with the network quality result.
            val resultObserver = InternalTestObserver(
                NetworkInfoDoneCallback(observer, ipDetails),
                NetworkInfoFailureCallback(observer),
                NetworkInfoErrorCallback(observer)
            )

            this.getNetworkQuality(iceServers, resultObserver)
        } catch (ex: Exception) {
            logger.logError("Error while executing network quality test: $ex")
            observer.onError(ex)
        }
    }
}
