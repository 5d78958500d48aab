/*
 * Measures data-channel throughput between the inherited peer connections, passing
 * isNotHostCandidate as CallTest's candidate filter. When ch1 opens, sendingStep sends
 * 1024-character packets while ch1's buffer is below a threshold, then schedules itself again
 * every second until testDurationSeconds has passed. Each message on the receiving channel goes to
 * onMessageReceived, which adds to the received total and takes a Kbps sample at most once per
 * second. It completes once sending has stopped and every sent byte has arrived, reporting the
 * averaged rate with round-trip figures.
 */
package io.evbenor.callstats.tests

import android.app.Application
import io.evbenor.callstats.models.DataThroughputTestResults
import io.evbenor.callstats.models.RTTStats
import io.evbenor.callstats.tests.observers.bbToStr
import io.evbenor.callstats.tests.observers.strToBB
import io.evbenor.callstats.utils.DependencyProvider
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToLong

class DataThroughputTest(
    config: PeerConnection.RTCConfiguration,
    context: Application,
    provider: DependencyProvider,
    done: (Any) -> Unit,
    failed: (failedReason: String) -> Unit
) : CallTest(
    config,
    context,
    provider,
    isNotHostCandidate,
    done,
    failed,
    testID = "DATA_THROUGHPUT_TEST"
) {
    /**
     * Filled in init with 1024 "h" characters, so each send adds 1024 to sentPayloadBytes.
     */
    private var samplePacket: String = ""
    // Written by the sending step on coroutine threads, read where messages arrive.
    @Volatile private var stopSending: Boolean = false
    /**
     * Percent of testDurationSeconds elapsed, 0 to 100.
     */
    private var testProgress = 0L

    private var maxNumberOfPacketsToSend: Int = 0
    /**
     * Sending in a step stops once ch1.bufferedAmount reaches this.
     */
    private var bytesToKeepBuffered: Int = 0
    private var testDurationSeconds: Long = 5

    @Volatile private var sentPayloadBytes: Int = 0
    private var startTime: Date? = null

    /**
     * Set by the first sendingStep before any packet goes out, so it is set before
     * onMessageReceived can read it.
     */
    private lateinit var lastBitrateMeasureTime: Date
    private var receivedPayloadBytes: Int = 0
    private var lastReceivedPayloadBytes: Int = 0

    /**
     * Sum and count of the per-second Kbps samples, averaged when the test completes.
     */
    private var finalBitrateSum: Long = 0
    private var bitRateSamples: Int = 0

    /**
     * Only the "open" state acts; every change to open starts a sending step, which keeps
     * rescheduling itself.
     */
    override val onStateChangeDC1: () -> Unit = {
        logger.logDebug("DataThroughputTest: State change!: ${ch1.state()}")

        when (ch1.state().toString().lowercase()) {
            "open" -> {
                logger.logDebug("State change open, calling sending step")
                sendingStep()
            }
        }
    }

    /**
     * Every message is cast to DataChannel.Buffer; any other type throws ClassCastException.
     */
    override val onMessageDC2: (data: Any) -> Unit = { data ->
        this.onMessageReceived(bbToStr((data as DataChannel.Buffer).data))
    }

    private fun onMessageReceived(msg: String) {
        // A running total of the bytes received, as the bitrate and completion checks below need.
        receivedPayloadBytes += msg.length
        val currentReceiveTime = Calendar.getInstance().time
        val receiveTimeDiffMS =
            currentReceiveTime.time - lastBitrateMeasureTime.time

        // Samples at most once per second, measured from the previous sample or from the first
        // sendingStep.
        if (receiveTimeDiffMS >= 1000) {
            // Bytes per ms as a fraction, so a rate below one byte per ms is kept. For example,
            // 1024 bytes over 1000 ms gives 1.024.
            val bytesPerMsReceived =
                (receivedPayloadBytes - lastReceivedPayloadBytes).toDouble() / receiveTimeDiffMS
            // Bytes per ms times 1000 times 8 gives bits per second, so 1.024 becomes 8192.
            var bitsPerSecondReceived = (bytesPerMsReceived * 1000 * 8.0).roundToLong()
            // to Kbps
            bitsPerSecondReceived /= 1000

            // We store the bit rate values and at the end calculate
            // an average.
            finalBitrateSum += bitsPerSecondReceived
            bitRateSamples++

            lastReceivedPayloadBytes = receivedPayloadBytes
            lastBitrateMeasureTime = currentReceiveTime
        }

        // Completion needs sending to have stopped and the received total to equal the sent
        // total. The sent total grows by 1024 per packet.
        if (stopSending && sentPayloadBytes == receivedPayloadBytes) {

            // Always returns RTTStats(0, 0); the stats requests it starts only log.
            val rttStats = this.getRoundTripTime()

            // Integer mean of the samples, e.g. 8, 9, 8 gives 25 / 3 = 8.
            val bitRate = finalBitrateSum / bitRateSamples

            testComplete(
                DataThroughputTestResults(
                    rttStats.rtt,
                    rttStats.backendRTT,
                    bitRate
                )
            )
        }
    }

    private fun sendingStep() {

        logger.logDebug("Entered sendingStep, startTime: $startTime")

        val currentTime = Calendar.getInstance().time

        if (startTime == null) {
            startTime = currentTime
            lastBitrateMeasureTime = currentTime
        }

        // With maxNumberOfPacketsToSend set to 1 in init, each step sends at most one packet.
        for (i in 0 until maxNumberOfPacketsToSend) {

            // How many bytes are still in the buffer
            val bufferedAmount = ch1.bufferedAmount()

            // With a threshold of 1024, a step sends nothing while a full packet is still queued.
            if (bufferedAmount >= bytesToKeepBuffered) {
                break
            }

            // Added before strToBB, so the total counts each packet the loop prepares.
            sentPayloadBytes += samplePacket.length

            val bb = strToBB(samplePacket)
            if (bb != null) {
                val buff = DataChannel.Buffer(bb, false)
                logger.logDebug("Sending data from sendingStep")

                ch1.send(buff)
            }
        }


        // Elapsed ms since the first step, taken from the time captured on entry.
        val finishTime = currentTime.time - startTime!!.time

        logger.logDebug("sendingStep: Duration: $finishTime")

        // With testDurationSeconds at 4, sending stops at the first step at or after 4000 ms;
        // steps near 0, 1, 2, 3 and 4 s each send a packet first.
        if (finishTime >= 1000 * testDurationSeconds) {

            stopSending = true
            testProgress = 100

        } else {

            // Equals finishTime * 100 / (seconds * 1000); 2000 ms of 4 s gives 2000 / 40 = 50.
            testProgress = finishTime / (testDurationSeconds * 10);

            // Runs the next step after a 1 s delay in GlobalScope, so it is not tied to this
            // test's lifetime.
            GlobalScope.launch {
                delay(1000)

                this@DataThroughputTest.sendingStep()
            }
        }
    }

    private fun getRoundTripTime(): RTTStats {
        // Assigned only inside the stats callbacks, which may run after this method has returned.
        lateinit var sendStatsObj: RTCStatsReport
        lateinit var receiveStatsObj: RTCStatsReport

        // pc2's stats are requested only once pc1's have arrived.
        pc1.getStats { sendStats ->

            sendStatsObj = sendStats
            logger.logDebug("Send Stats: ${sendStatsObj.statsMap}")

            pc2.getStats { receiveStats ->

                receiveStatsObj = receiveStats
                logger.logDebug("Receive Stats: ${receiveStatsObj.statsMap}")

                logger.logDebug("getRoundTripTime: Send Stats Map: ${sendStatsObj.statsMap}")
            }
        }

        return RTTStats(0, 0)
    }

    /**
     * One 1024-character packet per step, a 1024-byte buffer threshold and a 4 s run give roughly
     * one packet per second.
     */
    init {
        for (i in 0 until 1024) {
            samplePacket += "h";
        }

        maxNumberOfPacketsToSend = 1;

        bytesToKeepBuffered = 1024 * maxNumberOfPacketsToSend;


        testDurationSeconds = 4;
    }
}
