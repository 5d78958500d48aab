/*
 * Builds send and receive transports, a producer and a consumer whose stats are JSON lists of
 * WebRTC stats objects, and checks what a ping carries: transport figures, each producer's and
 * consumer's streams, and the remote view joined onto outbound video. Further tests check that
 * stalled audio pauses and growing packets resume a consumer, that deregistration or transport
 * close removes media, and that periodic pings start and stop. parseRTCReport is also driven
 * directly with chosen type filters.
 */
package io.evbenor.callstats

import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.mediasoup.Consumer
import io.evbenor.mediasoup.Producer
import io.evbenor.mediasoup.RecvTransport
import io.evbenor.mediasoup.SendTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PingStatsTest : SessionFixture() {
    private val transport = """{"type":"transport","id":"T1","bytesSent":5000,"bytesReceived":900,"dtlsState":"connected","iceRole":"controlling","dtlsCipher":"TLS_AES"}"""
    /**
     * Not nominated, with odd values; its figures never appear in results, since only a nominated
     * pair is used.
     */
    private val loosePair = """{"type":"candidate-pair","id":"CP1","nominated":false,"currentRoundTripTime":0.9,"totalRoundTripTime":9.0,"availableOutgoingBitrate":1.0}"""
    /**
     * The two nominated pairs have distinct bitrates, so a result shows which transport's pair it
     * came from.
     */
    private val sendPair = """{"type":"candidate-pair","id":"CP2","nominated":true,"currentRoundTripTime":0.05,"totalRoundTripTime":0.5,"availableOutgoingBitrate":2500000}"""
    private val recvPair = """{"type":"candidate-pair","id":"CP3","nominated":true,"currentRoundTripTime":0.03,"totalRoundTripTime":0.3,"availableOutgoingBitrate":300000}"""
    private val video = """{"type":"outbound-rtp","id":"OT1","mediaType":"video","bytesSent":48000,"packetsSent":400,"frameWidth":640,"frameHeight":480,"encoderImplementation":"libvpx"}"""
    /**
     * The remote view of OT1: localId links it to the video stream above, so its numbers appear as
     * that stream's remoteData.
     */
    private val remote = """{"type":"remote-inbound-rtp","id":"RI1","localId":"OT1","jitter":0.002,"fractionLost":0.01,"roundTripTime":0.04,"totalRoundTripTime":0.4,"packetsLost":2}"""
    /**
     * Audio stats keyed by packet count so receive can simulate arrival; bytes are 100 per packet.
     */
    private fun audio(packets: Int) = """{"type":"inbound-rtp","id":"IT1","mediaType":"audio","packetsReceived":$packets,"bytesReceived":${packets * 100},"audioLevel":0.5}"""

    private val sendTransport = SendTransport("send-1", "[$transport,$loosePair,$sendPair,$video,$remote]")
    private val recvTransport = RecvTransport("recv-1", "[$transport,$recvPair,${audio(100)}]")
    private val producer = Producer("producer-1", "[$video,$remote]")
    /**
     * The consumer's app data JSON is where the reported peerId peer-2 comes from.
     */
    private val consumer = Consumer("consumer-1", "producer-9", """{"peerId":"peer-2"}""", "[${audio(100)}]")

    private fun session() = newSession().apply {
        registerProducingTransport(sendTransport)
        registerConsumingTransport(recvTransport)
        registerProducer(producer)
        registerConsumer(consumer)
    }

    /**
     * The single argument of the newest ping.
     */
    private fun lastPing() = argsOf("onPingStatsEntry").last().single() as EventData.PingStatsData

    /**
     * Replaces the receive transport's stats, so the next ping sees the packet count moved to
     * packets.
     */
    private fun receive(packets: Int) {
        recvTransport.stats = "[$transport,$recvPair,${audio(packets)}]"
    }

    @Test
    fun aPingCarriesTransportProducerAndConsumerStats() {
        session().sendPingStatsEvent()

        val ping = lastPing()
        val sending = ping.producingTransportStats!!
        assertEquals("send-1", sending.transportId)
        assertEquals(true, sending.producing)
        // With a remote-inbound report present, the transport's round-trip figures come from it
        // (0.04 and 0.4), not from the pair's 0.05 and 0.5.
        assertEquals(0.04, sending.stats!!.roundTripTime)
        assertEquals(0.4, sending.stats!!.totalRoundTripTime)
        assertEquals(2500000.0, sending.stats!!.availableOutgoingBitrate)
        assertEquals("connected", sending.stats!!.dtlsState)
        assertEquals(300000.0, ping.consumingTransportStats!!.stats!!.availableOutgoingBitrate)
        assertEquals(true, ping.consumingTransportStats!!.consuming)

        val produced = ping.producerStats!!.single()
        assertEquals("producer-1", produced.producerId)
        assertEquals(640.0, produced.videoStats.single().frameWidth)
        // Joined by localId; roundTripTimeMeasurements is absent from the fixture so it is null,
        // and packetsLost 2 becomes 2.0.
        assertEquals(RemoteInboundStreamStats(0.002, 0.01, 0.04, null, 0.4, 2.0, "OT1"), produced.videoStats.single().remoteData)

        val consumed = ping.consumerStats!!.single()
        assertEquals(listOf("consumer-1", "peer-2", "producer-9"), listOf(consumed.consumerId, consumed.peerId, consumed.producerId))
        assertEquals(100.0, consumed.audioStats.single().packetsReceived)
    }

    @Test
    fun aConsumerWhosePacketsStallIsPausedThenResumed() {
        val session = session()
        session.sendPingStatsEvent()
        // Two pings at the same 100 packets: the second sees no growth and pauses the consumer's
        // audio.
        session.sendPingStatsEvent()
        assertEquals(listOf(listOf("pause", "consumer-1")), argsOf("onReceivingConsumerAudioStatus"))
        // Growth to 150 resumes it on the next ping.
        receive(150)
        session.sendPingStatsEvent()
        assertEquals(listOf("pause", "resume"), argsOf("onReceivingConsumerAudioStatus").map { it[0] })
    }

    @Test
    fun deregisteredOrClosedMediaIsNoLongerReported() {
        val session = session()
        session.sendPingStatsEvent()
        assertEquals(1, lastPing().consumerStats!!.size)
        session.deRegisterConsumer(consumer)
        session.sendPingStatsEvent()
        // After deRegisterConsumer the consumer list is null or empty, while the producer is still
        // reported.
        assertTrue(lastPing().consumerStats.isNullOrEmpty())
        assertEquals(1, lastPing().producerStats!!.size)

        session.registerConsumer(consumer)
        session.sendPingStatsEvent()
        assertEquals(1, lastPing().consumerStats!!.size)
        // Closing the receiving transport makes both the consumer list and the consuming transport
        // stats null, not empty.
        session.registerConsumerListenerOnTransportClose(consumer)
        session.sendPingStatsEvent()
        assertNull(lastPing().consumerStats)
        assertNull(lastPing().consumingTransportStats)

        // The same holds for the producing side once its transport closes.
        session.registerProducerListenerOnTransportClose(producer)
        session.sendPingStatsEvent()
        assertNull(lastPing().producerStats)
        assertNull(lastPing().producingTransportStats)
    }

    @Test
    fun registeredMediaIsInTheFirstProcessedStatsWithEverySimulcastLayer() {
        val measurements = AndroidMeasurements(DependencyProvider(false), RuntimeEnvironment.getApplication(), observer)
        // A second simulcast layer, OT2 at width 320, so the producer owns two outbound video
        // streams.
        val layer2 = video.replace("OT1", "OT2").replace("640", "320")
        measurements.registerProducer(Producer("producer-1", "[$video,$layer2,$remote]"))
        measurements.registerConsumer(consumer)

        // Both streams were registered before the first report, so the stream maps know them and
        // neither list is null.
        val report = measurements.getProcessedStats(SendTransport("send-1", "[$transport,$video,$layer2,${audio(100)}]"), true, true)
        // Both layers stay under the one producer, in report order.
        assertEquals(listOf(640.0, 320.0), report.producerReport!!.single().videoStats.map { it.frameWidth })
        assertEquals(100.0, report.consumerReport!!.single().audioStats.single().packetsReceived)
    }

    @Test
    fun pingsRunOnTheirOwnUntilStopped() {
        val session = session()
        // Stopping before any start and starting twice must not break the loop.
        session.stopPingStats()
        session.startPingStats(100)
        session.startPingStats(100)
        await("three pings") { argsOf("onPingStatsEntry").takeIf { it.size >= 3 } }
        session.stopPingStats()
        // The first sleep lets a ping already under way finish before the count is taken; the
        // count must then hold for 500 ms.
        Thread.sleep(300)
        val sent = argsOf("onPingStatsEntry").size
        Thread.sleep(500)
        assertEquals(sent, argsOf("onPingStatsEntry").size)
    }

    @Test
    fun parseRTCReportFollowsItsFilterPairAndStreamMaps() {
        val measurements = AndroidMeasurements(DependencyProvider(false), RuntimeEnvironment.getApplication(), observer)
        // Gson reads the JSON into maps with numbers as Double.
        fun parse(vararg json: String, filter: List<String>): ParsedRTCStats = measurements.parseRTCReport(
            com.google.gson.Gson().fromJson<List<Map<*, *>>>("[${json.joinToString(",")}]", List::class.java), filter
        )

        // The filter decides which types are read: a transport object is ignored under an
        // inbound-rtp filter.
        assertNull(parse(transport, filter = listOf("inbound-rtp")).transport)
        // Only the nominated pair is taken, whatever its position; with no nominated pair the
        // result is null.
        assertEquals(2500000.0, parse(loosePair, sendPair, loosePair, filter = listOf("candidate-pair")).candidatePair!!.availableOutgoingBitrate)
        assertNull(parse(loosePair, filter = listOf("candidate-pair")).candidatePair)

        val rtt = listOf("transport", "candidate-pair", "remote-inbound-rtp")
        // Without a remote-inbound report, roundTripTime comes from the pair's
        // currentRoundTripTime, 0.03.
        assertEquals(0.03, parse(transport, recvPair, filter = rtt).transport!!.roundTripTime)
        val noTotal = parse(transport, sendPair, remote.replace(",\"totalRoundTripTime\":0.4", ""), filter = rtt).transport!!
        // With a remote report, both figures come from it even when one is missing: 0.04 and null,
        // not the pair's 0.5.
        assertEquals(listOf(0.04, null), listOf(noTotal.roundTripTime, noTotal.totalRoundTripTime))

        // Streams that no producer or consumer claims set both stale flags and leave both maps
        // empty.
        val unknown = parse(video, audio(1), filter = listOf("outbound-rtp", "inbound-rtp"))
        assertTrue(unknown.staleProducerStreamMap && unknown.staleConsumerStreamMap)
        assertTrue(unknown.producerStreamMap.isEmpty() && unknown.consumerStreamMap.isEmpty())
    }
}
