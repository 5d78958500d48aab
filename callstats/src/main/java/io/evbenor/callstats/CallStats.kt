/*
 * Collects call telemetry for a mediasoup-based WebRTC client and turns it into timestamped
 * events. The constructor blocks on an IP lookup, reports it to the observer, then builds an
 * SQSDataSink and an EventHandler, which every send method uses. Callers register transports,
 * producers and consumers; these are kept in local maps and mirrored into AndroidMeasurements so
 * that sendPingStatsEvent, called directly or from the startPingStats loop, can read stats for
 * them. Network tests run asynchronously through InternalTestObserver callbacks that emit the
 * matching completion events. Most public methods catch exceptions and pass them to the observer
 * or the logger instead of throwing.
 */
package io.evbenor.callstats

import android.app.Application
import android.os.Build
import io.evbenor.callstats.datasinks.DataSink
import io.evbenor.callstats.datasinks.SQSDataSink
import io.evbenor.callstats.errors.NotAcceptableDeviceType
import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.events.EventEntry
import io.evbenor.callstats.events.EventHandler
import io.evbenor.callstats.events.MediaDeviceType
import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.models.Environment
import io.evbenor.callstats.models.IceServersWrapper
import io.evbenor.callstats.models.RegionalIceInformation
import io.evbenor.callstats.models.toPcIceServers
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.observers.InternalTestObserver
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import io.evbenor.mediasoup.Consumer
import io.evbenor.mediasoup.Producer
import io.evbenor.mediasoup.RecvTransport
import io.evbenor.mediasoup.SendTransport
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.webrtc.PeerConnection

/**
 * The type arguments bind the generic CallStatsAPI to the mediasoup transport, producer and
 * consumer classes, so every override below takes those concrete types.
 */
class CallStats(
    context: Application,
    debug: Boolean = false,
    private val callStatsObserver: CallStatsObserver,
    private val env: Environment
) : CallStatsAPI<IceServersWrapper, SendTransport, Producer, RecvTransport, Consumer, TestObserver> {

    /**
     * Null until registerProducingTransport; sendPingStatsEvent skips the producing side while it
     * is null.
     */
    private var producingTransport: SendTransport? = null
    /**
     * Keyed by producer id, so registering a second producer with the same id replaces the first
     * entry rather than adding one.
     */
    private val producers = mutableMapOf<String, Producer>()
    private var consumingTransport: RecvTransport? = null
    /**
     * Keyed by consumer id; it feeds getConsumersReport when the consumer stream maps have to be
     * rebuilt.
     */
    private val consumers = mutableMapOf<String, Consumer>()

    /**
     * Every logger and measurement helper here comes from this provider, so the debug flag given
     * to the constructor reaches all of them.
     */
    private val provider = DependencyProvider(debug)

    private val measurements: AndroidMeasurements
    private val logger: Logger

    /**
     * Assigned once in init, before eventHandler, which takes it as a constructor argument.
     */
    private var dataSink: DataSink<Date>
    private var eventHandler: EventHandler<Date>

    /**
     * ICE servers used for the network tests.
     */
    private var iceServers: List<PeerConnection.IceServer> = listOf()

    /**
     * Set only by startPingStats; stopPingStats before it has nothing to cancel.
     */
    private lateinit var setIntervalHandler: Job

    /**
     * The order matters: measurements must exist before the IP lookup, and dataSink must exist
     * before the EventHandler that wraps it.
     */
    init {
        measurements = AndroidMeasurements(provider, context, callStatsObserver)
        logger = provider.logger

        // runBlocking holds the thread that constructs CallStats until getIpDetails returns, so
        // the constructor waits for that lookup.
        val ipDetails = runBlocking {
            measurements.getIpDetails()
        }

        // The observer gets the IP details before any event can be sent, because no send method
        // can run until the constructor returns.
        callStatsObserver.onInitialized(ipDetails)

        dataSink = SQSDataSink<Date>(provider.logger)

        eventHandler = EventHandler(dataSink, callStatsObserver, provider)
    }

    /**
     * Authentication errors are only logged, so the caller gets no signal that later events may
     * not be delivered.
     */
    override fun authenticate(authPayload: AuthPayload) {
        try {
            dataSink.authenticate(authPayload)
        } catch (ex: Exception) {
            logger.logError("Exception while authenticating: $ex")
        }
    }

    /**
     * If the conversion throws, iceServers keeps its earlier value, which is an empty list when
     * nothing was registered before.
     */
    override fun registerIceServers(servers: IceServersWrapper) {
        try {
            this.iceServers = servers.toPcIceServers()
        } catch (ex: Exception) {
            logger.logError("Exception while registering ice servers: $ex")
        }
    }

    override fun registerProducingTransport(transport: SendTransport) {
        this.producingTransport = transport
    }

    /**
     * The map entry is written before measurements.registerProducer, so if that call throws, the
     * producer stays in the map even though measurements never saw it.
     */
    override fun registerProducer(producer: Producer) {
        try {
            this.producers[producer.id] = producer

            this.measurements.registerProducer(producer)

            logger.log("Registered Producer with id: ${producer.id}")
        } catch (ex: Exception) {
            logger.logError("Exception while registering producer: $ex")
        }
    }

    /**
     * The producer argument is unused: every registered producer is deregistered and the producing
     * transport is cleared.
     */
    override fun registerProducerListenerOnTransportClose(producer: Producer) {
        // toList() copies the values first because deRegisterProducer removes entries from the
        // same map, and removing while iterating the live view would throw
        // ConcurrentModificationException.
        producers.values.toList().forEach { ele ->
            this.deRegisterProducer(ele)
        }
        producingTransport = null
    }

    /**
     * This call has no try block, so an exception from measurements.deregisterProducer reaches the
     * caller, after the map entry is already gone.
     */
    override fun deRegisterProducer(producer: Producer) {
        this.producers.remove(producer.id)

        this.measurements.deregisterProducer(producer)
    }

    /**
     * Only the transport reference is cleared; the producers stay registered in both this map and
     * measurements.
     */
    override fun disconnectProducingTransport() {
        producingTransport = null
    }

    override fun registerConsumingTransport(transport: RecvTransport) {
        this.consumingTransport = transport
    }

    /**
     * Works like registerProducer: the consumer is stored by id first and then handed to
     * measurements, with failures only logged.
     */
    override fun registerConsumer(consumer: Consumer) {
        try {
            this.consumers[consumer.id] = consumer

            this.measurements.registerConsumer(consumer)

            logger.log("Registered Consumer with id: ${consumer.id}")
        } catch (ex: Exception) {
            logger.logError("Exception while registering consumer: $ex")
        }
    }

    /**
     * The consumer argument is unused; all consumers are deregistered over a copied list, for the
     * same reason as the producer version.
     */
    override fun registerConsumerListenerOnTransportClose(consumer: Consumer) {
        consumers.values.toList().forEach { ele ->
            this.deRegisterConsumer(ele)
        }
        consumingTransport = null
    }

    override fun deRegisterConsumer(consumer: Consumer) {
        this.consumers.remove(consumer.id)

        this.measurements.deregisterConsumer(consumer)
    }

    override fun disconnectConsumingTransport() {
        consumingTransport = null
    }

    /**
     * Sends the begin event at once; the completion event is sent later from the observer
     * callback, and only when the test succeeds.
     */
    override fun sendPreCallTestBeginEvent(observer: TestObserver) {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.PreCallTestBeginEntry(
                time,
                EventData.EmptyData
            )

            this.eventHandler.callEvent(eventEntry, time)

            // On success, the completion event is sent before the caller's onDone runs. Failures
            // and errors go straight to the caller's observer and produce no event.
            val resultObserver = InternalTestObserver<NetworkInformation>(
                { result ->
                    val receivedTime = Calendar.getInstance().time
                    val receivedEventEntry = EventEntry.PreCallTestCompleteEntry(
                        receivedTime,
                        EventData.PreCallTestData(result)
                    )

                    this.eventHandler.callEvent(receivedEventEntry, receivedTime)

                    observer.onDone(result)
                },
                { errorString, lastUpdatedResults ->
                    observer.onFailure(errorString, lastUpdatedResults)
                },
                { ex ->
                    observer.onError(ex)
                }
            )
            // Uses whatever registerIceServers last stored, which is an empty list if it was never
            // called.
            measurements.getNetworkInfo(this.iceServers, resultObserver)
        } catch (ex: Exception) {
            observer.onError(ex)
        }
    }

    /**
     * The ssrc is a Double, so it goes into the event payload as a Double, for example 1234.0.
     */
    override fun screenShareToggleEvent(on: Boolean, ssrc: Double) {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = if (on) {
                EventEntry.ScreenShareStartedEntry(
                    time,
                    EventData.Object(mapOf("ssrc" to ssrc))
                )
            } else {
                EventEntry.ScreenShareStoppedEntry(
                    time,
                    EventData.Object(mapOf("ssrc" to ssrc))
                )
            }

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun sendScreenShareRequestedEvent() {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = EventEntry.ScreenShareRequestedEntry(
                time,
                EventData.EmptyData
            )

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun sendActiveSpeakerEvent(peerId: String) {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = EventEntry.DominantSpeakerEntry(
                time,
                EventData.Object(mapOf("peerId" to peerId))
            )

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * permission is typed Any and goes into the payload map unchanged; EventHandler and the sink
     * decide how it is serialised.
     */
    override fun mediaPermission(deviceType: MediaDeviceType, permission: Any) {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = EventEntry.MediaPermissionEntry(
                time,
                EventData.Object(mapOf("deviceType" to deviceType, "permission" to permission))
            )

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * Only AUDIO and VIDEO map to an event entry.
     */
    override fun mediaPlaybackFailed(deviceType: MediaDeviceType) {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = when (deviceType) {
                MediaDeviceType.AUDIO -> EventEntry.AudioPlaybackFailureEntry(
                    time,
                    EventData.Object(mapOf("deviceType" to deviceType))
                )

                MediaDeviceType.VIDEO -> EventEntry.VideoPlaybackFailureEntry(
                    time,
                    EventData.Object(mapOf("deviceType" to deviceType))
                )

                else -> {
                    // Any other device type throws here, so no event is sent and the catch below
                    // passes the error to the observer.
                    throw NotAcceptableDeviceType
                }
            }

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun legacySwitch(on: Boolean) {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.LegacySwitchEntry(time, EventData.Object(mapOf("on" to on)))

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * Mutates the caller's PeerMetaData in place, so the device fields written here stay on that
     * object after the call.
     */
    override fun sendCallJoinBeginEvent(peerMetaData: PeerMetaData) {
        try {
            peerMetaData.meetingEnv = this.env.str

            peerMetaData.deviceInfo.mobile = true
            peerMetaData.deviceInfo.osName = "android"
            peerMetaData.deviceInfo.osVersionName = Build.VERSION.RELEASE
            peerMetaData.deviceInfo.userAgent = "android-${Build.VERSION.SDK_INT}"
            // availableProcessors and totalMemory come from the Java runtime; totalMemory is the
            // current heap size of this process in bytes, not the device's RAM.
            peerMetaData.deviceInfo.cpus = Runtime.getRuntime().availableProcessors()
            peerMetaData.deviceInfo.memory = Runtime.getRuntime().totalMemory()

            val time = Calendar.getInstance().time
            val eventEntry =
                EventEntry.CallJoinBeginEntry(time, EventData.CallJoinData(peerMetaData))

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * The begin event is sent first. Each region with at least one ICE server then runs a quality
     * test, and results build up in a shared list until the end event is sent.
     */
    override fun sendNetworkQualityTestBeginEvent(regionalInformations: List<RegionalIceInformation>) {
        try {
            // Only the success callback does anything. The failure and error handlers are empty,
            // so any exception passed to resultObserver.onError in the loop below is dropped.
            val resultObserver = InternalTestObserver<MutableList<EventData.RegionalNetworkQualityTestData>>(
                { allResults ->
                    val time = Calendar.getInstance().time
                    val eventEntry = EventEntry.NetworkQualityTestEndEntry(
                        time,
                        EventData.NetworkQualityTestData(allResults)
                    )

                    this.eventHandler.callEvent(eventEntry, time)
                },
                { _, _ ->

                },
                { _ ->

                }
            )

            val time = Calendar.getInstance().time
            val eventEntry =
                EventEntry.NetworkQualityTestBeginEntry(time, EventData.EmptyData)

            this.eventHandler.callEvent(eventEntry, time)

            val results = mutableListOf<EventData.RegionalNetworkQualityTestData>()
            // last() throws NoSuchElementException on an empty list. The outer catch then logs it,
            // after the begin event has already been sent.
            val lastEle = regionalInformations.last()
            // Each region's test reports through its own observer, and all of them append to the
            // same results list.
            for (ele in regionalInformations) {
                try {
                    if (ele.iceServers.isNotEmpty()) {
                        val resultObserversPerRegion = InternalTestObserver<NetworkQualityInformation>(
                            { result ->
                                results.add(EventData.RegionalNetworkQualityTestData(result))

                                // The end event is sent when the last region in the list reports
                                // done, with whatever results have arrived by then. For example,
                                // with regions A, B and C, if C finishes before B, the end event
                                // holds A and C only.
                                if (ele == lastEle) {
                                    resultObserver.onDone(results)
                                }
                            },
                            { errorString, _ ->
                                logger.logError("Error in sendNetworkQualityTestBeginEvent for regionInformation: $ele, failure: $errorString")
                            },
                            { ex ->
                                logger.logError("Error in sendNetworkQualityTestBeginEvent for regionInformation: $ele, exception: $ex")
                            }
                        )

                        // The test uses the ICE servers stored by registerIceServers; the region's
                        // own list only decides, through the isNotEmpty check above, whether a
                        // test runs.
                        measurements.getNetworkQuality(this.iceServers, resultObserversPerRegion)
                    }
                } catch (ex: Exception) {
                    resultObserver.onError(ex)
                }
            }
        } catch (ex: Exception) {
            logger.logError("Error in sendNetworkQualityTestBeginEvent, exception: $ex")
        }
    }

    override fun sendWebSocketConnectedEvent() {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.WebSocketConnectedEntry(time, EventData.EmptyData)

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun sendTransportConnectedEvent() {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.TransportConnectedEntry(time, EventData.EmptyData)

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun sendAudioToggleEvent(on: Boolean) {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = if (on) {
                EventEntry.AudioOffEntry(time, EventData.EmptyData)
            } else {
                EventEntry.AudioOnEntry(time, EventData.EmptyData)
            }

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun sendVideoToggleEvent(on: Boolean) {
        try {
            val time = Calendar.getInstance().time

            val eventEntry = if (on) {
                EventEntry.VideoOffEntry(time, EventData.EmptyData)
            } else {
                EventEntry.VideoOnEntry(time, EventData.EmptyData)
            }

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    override fun sendParticipantRoleToggleEvent(role: EventData.ParticipantRoleData) {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.ParticipantRoleToggleEntry(time, role)

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * Each call restarts the loop with the new interval.
     */
    override fun startPingStats(interval: Long) {

        this.setInterval(interval) {
            this.sendPingStatsEvent()
        }
    }

    /**
     * Each call cancels the earlier loop, if any, launches a new coroutine and stores its Job, so a
     * second startPingStats replaces the first and stopPingStats stops the one that runs.
     */
    private fun setInterval(timeMillis: Long, handler: () -> Unit) {
        if (::setIntervalHandler.isInitialized) this.setIntervalHandler.cancel()
        // GlobalScope ties the loop to no lifecycle, so it keeps running until stopPingStats or
        // another startPingStats cancels it.
        this.setIntervalHandler = GlobalScope.launch {
            while (true) {
                println("setInterval")
                // The delay comes before the handler, so the first ping is sent one interval after
                // start. With 5000 ms, pings follow at about 5 s, 10 s and so on, plus the time
                // each handler takes.
                delay(timeMillis)
                // sendPingStatsEvent catches its own exceptions, so a failed ping does not end
                // this loop.
                handler()
            }
        }
    }

    /**
     * The isInitialized check keeps this from throwing UninitializedPropertyAccessException when
     * called before startPingStats. Calling it twice is harmless, because cancelling a Job twice
     * has no effect.
     */
    override fun stopPingStats() {
        if (::setIntervalHandler.isInitialized) this.setIntervalHandler.cancel()
    }

    /**
     * Reads processed stats for each registered transport. If a report has no stream map, the map
     * is rebuilt once from the registered producers or consumers, and the two sides are then
     * merged into a single PingStatsEntry.
     */
    override fun sendPingStatsEvent() {
        try {
            var producingReport: ProcessedStatsReport? = null
            var consumingReport: ProcessedStatsReport? = null
            if (producingTransport != null) {
                // The transport fields are mutable properties, so Kotlin cannot smart-cast them
                // after the null check, and !! is used instead.
                producingReport = measurements.getProcessedStats(producingTransport!!, false, true)
                if (producingReport?.producerReport == null) {
                    this.logger.log("Regenerating producer stream maps!")
                    val trackIdStreamIdMap = measurements.getProducersReport(producers.values.toList())
                    // The rebuilt map is attached only when a report exists and the map has
                    // entries. Otherwise the stats are fetched once more and the result is used as
                    // it is.
                    if (producingReport != null && trackIdStreamIdMap.isNotEmpty()) {
                        producingReport.producerReport = trackIdStreamIdMap
                    } else {
                        producingReport = measurements.getProcessedStats(producingTransport!!, false, true)
                        if (producingReport?.producerReport == null) {
                            this.logger.log("Producer stream maps invalid despite regenerating!")
                        }
                    }
                }
            }
            if (consumingTransport != null) {
                // Same steps as the producing side, with the boolean flags reversed and consumers
                // used to rebuild the map.
                consumingReport = measurements.getProcessedStats(consumingTransport!!, true, false)
                if (consumingReport?.consumerReport == null) {
                    this.logger.log("Regenerating consumer stream maps!")
                    val trackIdStreamIdMap = measurements.getConsumersReport(consumers.values.toList())
                    if (consumingReport != null && trackIdStreamIdMap.isNotEmpty()) {
                        consumingReport.consumerReport = trackIdStreamIdMap
                    } else {
                        consumingReport = measurements.getProcessedStats(consumingTransport!!, true, false)
                        if (consumingReport?.consumerReport == null) {
                            this.logger.log("Consumer stream maps invalid despite regenerating!")
                        }
                    }
                }
            }

            // producers is non-null only when both reports carry a producer report, in which case
            // the consuming side's entries are added to the producing side's with plus. If only
            // the producing report has one, the result is still null.
            val producers = if (consumingReport?.producerReport != null) {
                producingReport?.producerReport?.plus(consumingReport.producerReport!!)
            } else {
                null
            }
            // Mirrors the line above: consumers is set only when both reports carry a consumer
            // report, with the producing side's entries added to the consuming side's.
            val consumers = if (producingReport?.consumerReport != null) {
                consumingReport?.consumerReport?.plus(producingReport.consumerReport!!)
            } else {
                null
            }
            // Transport reports are passed as they are, so a side with no registered transport
            // shows up as null.
            val pingStatsData = EventData.PingStatsData(
                producingReport?.transportReport,
                consumingReport?.transportReport,
                producers,
                consumers
            )

            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.PingStatsEntry(time, pingStatsData)

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            // The exception is logged and also passed to the observer, so a failing ping interval
            // is reported twice.
            logger.log("Exception $ex")
            callStatsObserver.onError(ex)
        }
    }

    override fun sendDisconnectEvent() {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.DisconnectEntry(time, EventData.EmptyData)

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * Sends a ReconnectAttemptEntry with no payload; it records an attempt only, and nothing here
     * checks whether the reconnect succeeds.
     */
    override fun sendReconnectEvent() {
        try {
            val time = Calendar.getInstance().time
            val eventEntry = EventEntry.ReconnectAttemptEntry(time, EventData.EmptyData)

            this.eventHandler.callEvent(eventEntry, time)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }
}
