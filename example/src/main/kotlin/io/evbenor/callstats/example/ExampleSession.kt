/*
 * Drives one whole call through CallStats under Robolectric and prints every observer callback, so
 * a run shows what each call reports. run creates and authenticates the session, then registers
 * ICE servers and mediasoup transports, a producer and a consumer, whose stats it supplies as
 * JSON. It then fires each event method in turn. Between two pings it raises the send stats. It
 * then starts the pre-call and network quality tests, waiting for each on a latch, and disconnects
 * last.
 */
package io.evbenor.callstats.example

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.IPDetails
import io.evbenor.callstats.IceServerInfo
import io.evbenor.callstats.api.BaseApiService
import io.evbenor.callstats.events.DeviceInfo
import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.events.MediaDeviceType
import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.models.Environment
import io.evbenor.callstats.models.IceServerData
import io.evbenor.callstats.models.IceServersWrapper
import io.evbenor.callstats.models.RegionalIceInformation
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.mediasoup.Consumer
import io.evbenor.mediasoup.Producer
import io.evbenor.mediasoup.RecvTransport
import io.evbenor.mediasoup.SendTransport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An app's part in one call: it creates CallStats with the application that Robolectric gives,
 * and prints every observer callback. Run it with example/run.sh.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
    /**
     * Released by onNetworkQualityTestEndEntry; run waits on it after starting the network quality
     * test.
     */
    private val qualityDone = CountDownLatch(1)

    /**
     * EventData is printed as JSON through the serializer of BaseApiService.json; anything else,
     * such as IPDetails or an exception, is printed through its toString.
     */
    private fun show(callback: String, data: Any) =
        println("observer: $callback ${if (data is EventData) BaseApiService.json.encodeToString(EventData.serializer(), data) else data}")

    private val observer = object : CallStatsObserver {
        override fun onInitialized(ipDetails: IPDetails) = show("onInitialized", ipDetails)
        override fun onError(ex: Exception) = show("onError", ex)
        override fun onAudioOffEntry(data: EventData) = show("onAudioOffEntry", data)
        override fun onAudioOnEntry(data: EventData) = show("onAudioOnEntry", data)
        override fun onAudioPlaybackFailureEntry(data: EventData) = show("onAudioPlaybackFailureEntry", data)
        override fun onAudioTrackFailureEntry(data: EventData) = show("onAudioTrackFailureEntry", data)
        override fun onCallJoinBeginEntry(data: EventData) = show("onCallJoinBeginEntry", data)
        override fun onDisconnectEntry(data: EventData) = show("onDisconnectEntry", data)
        override fun onDominantSpeakerEntry(data: EventData) = show("onDominantSpeakerEntry", data)
        override fun onLegacySwitchEntry(data: EventData) = show("onLegacySwitchEntry", data)
        override fun onMediaPermissionEntry(data: EventData) = show("onMediaPermissionEntry", data)
        override fun onNetworkQualityTestBeginEntry(data: EventData) = show("onNetworkQualityTestBeginEntry", data)
        // The countdown runs after show, so the end entry is printed before run goes on to
        // disconnect.
        override fun onNetworkQualityTestEndEntry(data: EventData) =
            show("onNetworkQualityTestEndEntry", data).also { qualityDone.countDown() }
        override fun onParticipantRoleToggleEntry(data: EventData) = show("onParticipantRoleToggleEntry", data)
        override fun onReceivingConsumerAudioStatus(status: String, id: Any) = show("onReceivingConsumerAudioStatus", "$status $id")
        override fun onReceivingConsumerVideoStatus(status: String, id: Any) = show("onReceivingConsumerVideoStatus", "$status $id")
        override fun onPingStatsEntry(data: EventData) = show("onPingStatsEntry", data)
        override fun onPreCallTestBeginEntry(data: EventData) = show("onPreCallTestBeginEntry", data)
        override fun onPreCallTestCompleteEntry(data: EventData) = show("onPreCallTestCompleteEntry", data)
        override fun onReconnectAttemptEntry(data: EventData) = show("onReconnectAttemptEntry", data)
        override fun onScreenShareRequestedEntry(data: EventData) = show("onScreenShareRequestedEntry", data)
        override fun onScreenShareStartedEntry(data: EventData) = show("onScreenShareStartedEntry", data)
        override fun onScreenShareStoppedEntry(data: EventData) = show("onScreenShareStoppedEntry", data)
        override fun onTransportConnectedEntry(data: EventData) = show("onTransportConnectedEntry", data)
        override fun onVideoOffEntry(data: EventData) = show("onVideoOffEntry", data)
        override fun onVideoOnEntry(data: EventData) = show("onVideoOnEntry", data)
        override fun onVideoPlaybackFailureEntry(data: EventData) = show("onVideoPlaybackFailureEntry", data)
        override fun onVideoTrackFailureEntry(data: EventData) = show("onVideoTrackFailureEntry", data)
        override fun onWebSocketConnectedEntry(data: EventData) = show("onWebSocketConnectedEntry", data)
    }

    // What the media engine measures: the app's mediasoup client hands these stats on.
    private fun sendStats(packets: Int) = """[
        {"type":"transport","id":"T1","bytesSent":${packets * 1200},"dtlsState":"connected","iceRole":"controlling"},
        {"type":"candidate-pair","id":"CP1","nominated":true,"currentRoundTripTime":0.05,"totalRoundTripTime":0.5,"availableOutgoingBitrate":2500000},
        {"type":"outbound-rtp","id":"OT1","mediaType":"video","packetsSent":$packets,"bytesSent":${packets * 1200},"frameWidth":640,"frameHeight":480,"framesPerSecond":30},
        {"type":"remote-inbound-rtp","id":"RI1","localId":"OT1","jitter":0.002,"roundTripTime":0.04,"totalRoundTripTime":0.4,"packetsLost":1}]"""

    /**
     * Both builders scale bytes with packets. sendStats counts 1200 bytes a packet, so 100 packets
     * give 120000 bytes sent; recvStats counts 160, so 500 packets give 80000 bytes received.
     */
    private fun recvStats(packets: Int) = """[
        {"type":"transport","id":"T2","bytesReceived":${packets * 160},"dtlsState":"connected","iceRole":"controlled"},
        {"type":"candidate-pair","id":"CP2","nominated":true,"currentRoundTripTime":0.03,"totalRoundTripTime":0.3,"availableOutgoingBitrate":300000},
        {"type":"inbound-rtp","id":"IT1","mediaType":"audio","packetsReceived":$packets,"bytesReceived":${packets * 160},"audioLevel":0.4}]"""

    @Test
    fun run() {
        val callStats = CallStats(RuntimeEnvironment.getApplication(), false, observer, Environment.STAGING)
        // Authenticates as peer-ada in the same STAGING environment the session was created with.
        callStats.authenticate(AuthPayload("peer-ada", Environment.STAGING))
        // Two servers, one turn: and one stun: URL, both with a username and password.
        callStats.registerIceServers(
            IceServersWrapper(
                listOf(
                    IceServerData("turn:turn.example:3478", "ada", "secret"),
                    IceServerData("stun:stun.example:3478", "ada", "secret")
                )
            )
        )

        // The send transport and producer start from the same 100-packet stats, and the receive
        // transport and consumer from the same 500-packet ones; run keeps these objects so it can
        // change their stats later.
        val sendTransport = SendTransport("send-1", sendStats(100))
        val recvTransport = RecvTransport("recv-1", recvStats(500))
        val producer = Producer("camera-1", sendStats(100))
        // The consumer's producer id is bob-mic, and its app data, a JSON string, names peer-bob,
        // the peer that the active speaker event later names.
        val consumer = Consumer("voice-of-bob", "bob-mic", """{"peerId":"peer-bob"}""", recvStats(500))
        callStats.registerProducingTransport(sendTransport)
        callStats.registerConsumingTransport(recvTransport)
        callStats.registerProducer(producer)
        callStats.registerConsumer(consumer)

        // The event methods run one after another in call order, from the socket connection and
        // the join to the transport connection and the media changes.
        callStats.sendWebSocketConnectedEvent()
        callStats.sendCallJoinBeginEvent(
            PeerMetaData(
                mapOf("app" to "example"), DeviceInfo(), "Ada", null, "peer-ada", "user-ada", null,
                "standup", "room-1", mapOf("canProduce" to true), "host", "grid"
            )
        )
        callStats.sendTransportConnectedEvent()
        callStats.sendAudioToggleEvent(false)
        callStats.sendVideoToggleEvent(false)
        callStats.sendScreenShareRequestedEvent()
        // A start and a stop of screen sharing, both with the same 1234.0 value.
        callStats.screenShareToggleEvent(true, 1234.0)
        callStats.screenShareToggleEvent(false, 1234.0)
        callStats.sendActiveSpeakerEvent("peer-bob")
        callStats.sendParticipantRoleToggleEvent(EventData.ParticipantRoleData("presenter"))
        callStats.legacySwitch(false)
        callStats.mediaPermission(MediaDeviceType.AUDIO, "granted")
        callStats.mediaPlaybackFailed(MediaDeviceType.VIDEO)

        // Two pings; between them the camera sends more and Bob's audio stalls.
        callStats.sendPingStatsEvent()
        // Only the send side changes, by 300 more packets and 360000 more bytes; the receive
        // transport and consumer keep their 500-packet stats, so nothing more is received between
        // the pings.
        sendTransport.stats = sendStats(400)
        producer.stats = sendStats(400)
        callStats.sendPingStatsEvent()

        // Any of the three outcomes releases the latch, so the wait ends on success, failure or
        // error alike.
        val preCallDone = CountDownLatch(1)
        callStats.sendPreCallTestBeginEvent(object : TestObserver {
            override fun onDone(data: Any) = show("pre-call onDone", data).also { preCallDone.countDown() }
            override fun onFailure(reason: String, lastUpdatedResults: Any?) =
                show("pre-call onFailure", "$reason $lastUpdatedResults").also { preCallDone.countDown() }
            override fun onError(ex: Exception) = show("pre-call onError", ex).also { preCallDone.countDown() }
        })
        // The result of await is not checked: after 30 seconds run goes on whether or not the
        // pre-call test finished.
        preCallDone.await(30, TimeUnit.SECONDS)

        // Both regions are given the same list of one TURN server with credentials; the last
        // IceServerInfo value is null.
        val servers = listOf(IceServerInfo("turn:turn.example:3478", "ada", "secret", null))
        callStats.sendNetworkQualityTestBeginEvent(
            listOf(RegionalIceInformation("eu-west", servers), RegionalIceInformation("us-east", servers))
        )
        // This wait is likewise not checked; it ends at onNetworkQualityTestEndEntry or after 30
        // seconds.
        qualityDone.await(30, TimeUnit.SECONDS)

        // Disconnect is sent only after both test waits have ended.
        callStats.sendDisconnectEvent()
        Thread.sleep(1000) // lets the last chunk reach the collector
    }
}
