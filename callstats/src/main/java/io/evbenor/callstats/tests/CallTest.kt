/*
 * Runs a loopback connectivity check between two WebRTC peer connections inside one process. start
 * builds pc1 and pc2, then establishConnection opens a data channel on pc1, creates an offer and
 * starts a timeout timer. The offer and answer callbacks set the local and remote descriptions on
 * both peers, and each peer's ICE candidates pass through the filter before being added to the
 * other. When channel 1 opens it sends a greeting, pc2's channel replies, and the expected reply
 * completes the test with connectivity true. The finished flag lets only the first of testFailed
 * and testComplete cancel the timer, close both connections and report.
 */
package io.evbenor.callstats.tests

import android.app.Application
import io.evbenor.callstats.models.TestResult
import io.evbenor.callstats.tests.observers.CustomDataChannelObserver
import io.evbenor.callstats.tests.observers.CustomPeerConnectionObserver
import io.evbenor.callstats.tests.observers.CustomSdpObserver
import io.evbenor.callstats.tests.observers.bbToStr
import io.evbenor.callstats.tests.observers.strToBB
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import java.util.concurrent.atomic.AtomicBoolean

/**
 * filter decides which ICE candidates are forwarded between the peers, and testID is appended to
 * the data channel label; subclasses can override the open callbacks onMessageDC2 and
 * onStateChangeDC1.
 */
abstract class CallTest(
  private val config: PeerConnection.RTCConfiguration,
  private val context: Application,
  private val provider: DependencyProvider,
  private val filter: (candidate: IceCandidate) -> Boolean = noFilter,
  private val done: (data: Any) -> Unit,
  private val failed: (data: String) -> Unit,
  private val testID: String
) {
  lateinit var pc1: PeerConnection
  lateinit var pc2: PeerConnection
  lateinit var ch1: DataChannel
  lateinit var ch2: DataChannel
  val logger: Logger = provider.logger

  /**
   * Starts as noFilter and is replaced by filter in createDataChannels, which runs before the
   * offer is created.
   */
  private var iceCandidateFilter: (candidate: IceCandidate) -> Boolean = noFilter

  /**
   * Assigned only in establishConnection, so testFailed checks that it is initialized before
   * cancelling it.
   */
  private lateinit var testTimerJob: Job

  private val finished = AtomicBoolean(false)

  /**
   * Candidates the filter rejects never reach pc2, so the peers can only connect over candidate
   * pairs the filter accepts.
   */
  private val onIceCandidatePC1: (candidate: IceCandidate) -> Unit = { data: IceCandidate ->
    logger.logDebug("Found ICE Candidate for PC1")
    logger.logDebug("Ice Candidate Filter: $iceCandidateFilter")
    if (iceCandidateFilter(data)) {
      pc2.addIceCandidate(data)
      logger.logDebug("Added ice candidate in PC2")
    }
  }

  private val onIceCandidatePC2: (candidate: IceCandidate) -> Unit = { data: IceCandidate ->
    logger.logDebug("Found ICE Candidate for PC2")
    if (iceCandidateFilter(data)) {
      pc1.addIceCandidate(data)
      logger.logDebug("Added ice candidate in PC1")
    }
  }

  /**
   * Runs on pc2's side and replies on ch2 only to the exact greeting; any other payload, or a
   * failed conversion, fails the test.
   */
  open val onMessageDC2: (data: DataChannel.Buffer) -> Unit = { data ->
    val dataChannel2Msg = bbToStr(data.data)
    logger.logDebug("Received message from Data Channel 1: $dataChannel2Msg")
    if (dataChannel2Msg == "Namastey Duniyaa") {
      strToBB("Duniyaa")?.let {
        val buff = DataChannel.Buffer(it, false)
        logger.logDebug("Sending Duniyaa from data channel 1")
        ch2.send(buff)
      } ?: run {
        testFailed("Could not convert string to ByteBuffer for transmission")
      }
    } else {
      testFailed("Invalid data transmitted, expected: \"Namastey Duniyaa\", received: $dataChannel2Msg")
    }
  }

  /**
   * pc2 does not create a channel of its own; it receives pc1's channel through this callback, so
   * ch2 is unset until negotiation has progressed this far.
   */
  private val onDataChannelPC2: (dataChannel: DataChannel) -> Unit = { dataChannel: DataChannel ->
    ch2 = dataChannel
    logger.logDebug("Data Channel 2 set!")
    ch2.registerObserver(CustomDataChannelObserver(provider, null, onMessageDC2))
  }

  /**
   * Called on every state change, but sends the greeting only when the lowercased state name is
   * "open", so it fires after the channel becomes usable.
   */
  open val onStateChangeDC1: () -> Unit = {
    logger.logDebug("State Change for Data Channel 1: ${ch1.state()}")
    if (ch1.state().toString().lowercase() == "open") {
      strToBB("Namastey Duniyaa")?.let {
        val buffer = DataChannel.Buffer(it, false)
        ch1.send(buffer)
        logger.logDebug("Sending Namastey Duniyaa from data channel 1")
      } ?: run {
        testFailed("Could not convert string to ByteBuffer for transmission")
      }
    }
  }

  /**
   * The payload is cast to DataChannel.Buffer; a reply of exactly "Duniyaa" completes the test
   * with connectivity true, and anything else fails it.
   */
  private val onMessageDC1: (data: Any) -> Unit = { any: Any ->
    val dataChannel1Msg = bbToStr((any as DataChannel.Buffer).data)
    logger.logDebug("Received message from Data Channel 2: $dataChannel1Msg")
    if (dataChannel1Msg == "Duniyaa") {
      logger.logDebug("Data successfully transmitted between peers")
      testComplete(TestResult(connectivity = true))
    } else {
      testFailed("Invalid data transmitted, expected: Duniyaa, received: $dataChannel1Msg")
    }
  }

  /**
   * The answer becomes pc1's remote description and pc2's local description, which completes the
   * offer/answer exchange.
   */
  private val onCreateSuccessPC2: (sdp: SessionDescription) -> Unit = { sessionsDesc: SessionDescription ->
    logger.logDebug("PC2 SDP on create succeeded!")

    pc1.setRemoteDescription(CustomSdpObserver(provider, null), sessionsDesc)
    logger.logDebug("PC1 has set the remote description!")

    pc2.setLocalDescription(CustomSdpObserver(provider, null), sessionsDesc)
    logger.logDebug("PC2 has set the local description!")
  }

  /**
   * pc2 must hold the offer as its remote description before createAnswer is called, so these
   * steps run in this order.
   */
  private val onCreateSuccessPC1: (sdp: SessionDescription) -> Unit = { sessionDescription: SessionDescription ->
    logger.logDebug("PC1 SDP on create succeeded!")
    pc1.setLocalDescription(CustomSdpObserver(provider, null), sessionDescription)
    logger.logDebug("PC1 has set the local description!")

    pc2.setRemoteDescription(CustomSdpObserver(provider, null), sessionDescription)
    logger.logDebug("PC2 has set the remote description!")

    pc2.createAnswer(CustomSdpObserver(provider, onCreateSuccessPC2), MediaConstraints())
    logger.logDebug("PC2 Creating Answer")
  }

  /**
   * The channel is created before the offer so that the offer carries the data channel and pc2's
   * onDataChannel callback can fire.
   */
  private fun createDataChannels() {
    iceCandidateFilter = filter
    ch1 = pc1.createDataChannel("sendDataChannel_$testID", DataChannel.Init())
    logger.logDebug("Data Channel 1 set!")
    ch1.registerObserver(CustomDataChannelObserver(provider, onStateChangeCallback = onStateChangeDC1, onMessageCallback = onMessageDC1))
  }

  fun start(timeout: Long) {
    // A PeerConnection that cannot be created, for example because the configuration is rejected,
    // fails the test at once; nothing is retried.
    var result = makePeerConnection(config, context, onIceCandidatePC1, null)?.also {
      pc1 = it
    }
    if (result == null) return failed("Could not create Peer Connection 1")
    logger.logDebug("Made Peer Connection 1")

    result = makePeerConnection(config, context, onIceCandidatePC2, onDataChannelPC2)?.also {
      pc2 = it
    }
    // pc1 already exists at this point, so it is closed before the failure is reported.
    if (result == null) {
      pc1.close()
      return failed("Could not create Peer Connection 2")
    }
    logger.logDebug("Made Peer Connection 2")

    establishConnection(timeout)
  }

  private fun establishConnection(timeout: Long = 10_000) {
    createDataChannels()
    pc1.createOffer(CustomSdpObserver(provider, onCreateSuccessPC1), MediaConstraints())
    logger.logDebug("PC1 Creating Offer")

    // Fails the test if it has not completed within the timeout
    testTimerJob = GlobalScope.launch {
      delay(timeout)
      testFailed("Time limit exceeded for the test!")
    }
  }

  private fun makePeerConnection(
    config: PeerConnection.RTCConfiguration,
    context: Application,
    onicecandidate: (candidate: IceCandidate) -> Unit,
    ondatachannel: ((data: DataChannel) -> Unit)?
  ): PeerConnection? {
    // Each call initializes PeerConnectionFactory and builds a new factory; null is returned when
    // createPeerConnection cannot create the connection.
    val initializationOptions = PeerConnectionFactory.InitializationOptions
      .builder(context).createInitializationOptions()
    PeerConnectionFactory.initialize(initializationOptions)

    val options = PeerConnectionFactory.Options()
    val peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options)
      .createPeerConnectionFactory()
    return peerConnectionFactory.createPeerConnection(
      config, CustomPeerConnectionObserver(
        provider,
        onicecandidate,
        ondatachannel
      )
    )
  }

  /**
   * Can be called from the timer coroutine as well as from the WebRTC callbacks, which is why the
   * flag is set with compareAndSet.
   */
  internal fun testFailed(error: String) {
    // Only the first of testFailed and testComplete ends the test.
    if (!finished.compareAndSet(false, true)) return
    logger.log("Test failed: $error")
    if (::testTimerJob.isInitialized) testTimerJob.cancel()
    close()
    failed(error)
  }

  fun testComplete(data: Any) {
    if (!finished.compareAndSet(false, true)) return
    testTimerJob.cancel()
    close()
    done(data)
  }

  /**
   * Both connections are closed whichever way the test ends; only the first of testFailed and
   * testComplete reaches this, for example when a timeout fires near a success.
   */
  private fun close() {
    pc1.close()
    pc2.close()
  }
}
