/*
 * Declares what a call statistics client exposes. It is generic over the ICE server, send and
 * receive transport, producer, consumer and test observer types, so each media stack can plug in
 * its own objects. Callers register transports, producers and consumers, report call, media and
 * network events, and start pre-call and network quality tests. The interface enforces no call
 * order, so sequencing and any shared state are left to implementations.
 */
package io.evbenor.callstats

import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.events.MediaDeviceType
import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.models.RegionalIceInformation

interface CallStatsAPI<
IceServerType,
SendTransportType,
ProducerType,
RecvTransportType,
ConsumerType,
TestObserverType> {
  fun authenticate(authPayload: AuthPayload)
  fun registerIceServers(servers: IceServerType)
  fun registerProducingTransport(transport: SendTransportType)
  fun registerProducer(producer: ProducerType)
  fun registerProducerListenerOnTransportClose(producer: ProducerType)
  fun deRegisterProducer(producer: ProducerType)
  fun disconnectProducingTransport()
  fun registerConsumingTransport(transport: RecvTransportType)
  fun registerConsumer(consumer: ConsumerType)
  fun registerConsumerListenerOnTransportClose(consumer: ConsumerType)
  fun deRegisterConsumer(consumer: ConsumerType)
  fun disconnectConsumingTransport()
  fun sendPreCallTestBeginEvent(observer: TestObserverType)
  fun screenShareToggleEvent(on: Boolean, ssrc: Double)
  fun sendScreenShareRequestedEvent()
  fun sendActiveSpeakerEvent(peerId: String)
  fun mediaPermission(deviceType: MediaDeviceType, permission: Any)
  fun mediaPlaybackFailed(deviceType: MediaDeviceType)
  fun legacySwitch(on: Boolean)
  fun sendCallJoinBeginEvent(peerMetaData: PeerMetaData)
  fun sendNetworkQualityTestBeginEvent(
    regionalInformations: List<RegionalIceInformation>
  )
  fun sendWebSocketConnectedEvent()
  fun sendTransportConnectedEvent()
  fun sendAudioToggleEvent(on: Boolean)
  fun sendVideoToggleEvent(on: Boolean)
  fun sendParticipantRoleToggleEvent(role: EventData.ParticipantRoleData)
  /**
   * When the argument is omitted, the interval is 7000, in whatever unit implementations apply.
   */
  fun startPingStats(interval: Long = 7000L)
  fun stopPingStats()
  fun sendPingStatsEvent()
  fun sendDisconnectEvent()
  fun sendReconnectEvent()
}
