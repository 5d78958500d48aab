/*
 * Drives a session through toggle, permission, playback, join and connection events and checks
 * what reaches the observer and the collector host chosen by the environment. Entries sent before
 * the join are held: the join flushes them with call_join as one 13-entry packet, and the test
 * then awaits a second, third and fourth packet after the later events. Each entry's JSON is
 * checked for its event name, ISO timestamp, metadata shape and the absence of any type key.
 */
package io.evbenor.callstats

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.evbenor.callstats.errors.NotAcceptableDeviceType
import io.evbenor.callstats.events.DeviceInfo
import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.events.MediaDeviceType
import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.models.Environment
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest : SessionFixture() {
    /**
     * Host names whose packets services records; a STAGING session posts to nonProd and a
     * PRODUCTION one to prod.
     */
    private val nonProd = "collector.non-prod.example"
    private val prod = "collector.prod.example"

    /**
     * Peer metadata with nested maps, a mixed-type list and integer and decimal numbers, so the
     * test can check they come out as plain JSON; deviceInfo and meetingEnv start empty and are
     * filled by the join.
     */
    private fun peer() = PeerMetaData(
        metaData = mapOf("sdk" to mapOf("name" to "app", "version" to 3), "tags" to listOf("a", 1)),
        deviceInfo = DeviceInfo(),
        displayName = "Ada",
        meetingEnv = null,
        peerId = "peer-1",
        userId = "user-1",
        clientSpecificId = null,
        roomName = "room",
        roomUUID = "room-uuid",
        permissions = mapOf("canProduce" to true, "limits" to mapOf("video" to 2.5)),
        participantRole = "host",
        roomViewType = "grid"
    )

    /**
     * Waits until at least packets packets have reached host, asserts each carries peer-1, and
     * flattens their payload entries in list order; it counts packets, not entries, and one packet
     * can hold many entries.
     */
    private fun entries(host: String, packets: Int): List<JsonObject> = await("$packets packets at $host") {
        services.packets(host).takeIf { it.size >= packets }
    }.flatMap { packet ->
        assertEquals("peer-1", packet.get("peerId").asString)
        packet.getAsJsonObject("payload").getAsJsonArray("entries").map { it.asJsonObject }
    }

    /**
     * Walks objects and arrays recursively and reports whether a key named type appears at any
     * depth; that key is what kotlinx polymorphic encoding adds by default, and no entry may carry
     * it.
     */
    private fun hasTypeKey(element: JsonElement): Boolean = when {
        element.isJsonObject -> element.asJsonObject.entrySet().any { (k, v) -> k == "type" || hasTypeKey(v) }
        element.isJsonArray -> element.asJsonArray.any { hasTypeKey(it) }
        else -> false
    }

    @Test
    fun eventsReachTheObserverAndTheCollectorInChunks() {
        val session = newSession()
        session.authenticate(AuthPayload("peer-1", Environment.STAGING))
        session.sendAudioToggleEvent(true)
        session.sendVideoToggleEvent(false)
        session.screenShareToggleEvent(true, 7.0)
        session.screenShareToggleEvent(false, 7.0)
        session.sendScreenShareRequestedEvent()
        session.sendActiveSpeakerEvent("peer-2")
        session.sendParticipantRoleToggleEvent(EventData.ParticipantRoleData("presenter"))
        // After authenticate, these twelve events still send nothing, as the empty check below
        // shows.
        session.legacySwitch(true)
        // The second argument may be a device type or a string: VIDEO is written by enum name,
        // denied as given.
        session.mediaPermission(MediaDeviceType.VIDEO, MediaDeviceType.AUDIO)
        session.mediaPermission(MediaDeviceType.AUDIO, "denied")
        session.mediaPlaybackFailed(MediaDeviceType.AUDIO)
        session.mediaPlaybackFailed(MediaDeviceType.VIDEO)
        assertTrue(services.packets(nonProd).isEmpty())
        session.sendCallJoinBeginEvent(peer())
        // The first packet holds the twelve earlier entries plus call_join, hence the 13 asserted
        // below.
        val first = entries(nonProd, 1)
        session.sendWebSocketConnectedEvent()
        session.sendTransportConnectedEvent()
        // Called only for its wait; the result is discarded.
        entries(nonProd, 2)
        session.sendReconnectEvent()
        entries(nonProd, 3)
        session.sendDisconnectEvent()
        val all = entries(nonProd, 4)

        // Event order equals call order. A true flag maps to the off event and false to the on
        // event for the audio and video toggles (audio_off, video_on), while
        // screenShareToggleEvent(true) gives screenshare_started.
        assertEquals(
            listOf(
                "audio_off", "video_on", "screenshare_started", "screenshare_stopped",
                "screenshare_start_requested", "dominant_speaker", "participant_role", "legacy_switch",
                "media_permission", "media_permission", "audio_play_failed", "video_play_failed", "call_join",
                "websocket_connected", "transport_connected", "reconnect_attempt", "disconnect"
            ),
            all.map { it.get("event").asString }
        )
        assertEquals(13, first.size)
        // Every entry must lack a type key at any depth and its timestamp must parse as an
        // Instant; passing the entry as the message shows the offender on failure.
        all.forEach { assertFalse(it.toString(), hasTypeKey(it)); Instant.parse(it.get("timestamp").asString) }
        // Screen-share metadata wraps the ssrc under data, and the Double 7.0 keeps its decimal
        // point in JSON.
        assertEquals("""{"data":{"ssrc":7.0}}""", all[2].get("metaData").toString())
        assertEquals("""{"data":{"deviceType":"VIDEO","permission":"AUDIO"}}""", all[8].get("metaData").toString())
        assertEquals("""{"data":{"deviceType":"AUDIO","permission":"denied"}}""", all[9].get("metaData").toString())
        // Participant role metadata is not wrapped under data, unlike the screen-share and
        // permission metadata.
        assertEquals("""{"participantRole":"presenter"}""", all[6].get("metaData").toString())
        val joined = all[12].getAsJsonObject("metaData").getAsJsonObject("peerMetaData")
        // The join fills deviceInfo, which was empty in peer(), and sets meetingEnv to the str of
        // the STAGING environment passed to authenticate.
        assertEquals("android", joined.getAsJsonObject("deviceInfo").get("osName").asString)
        assertEquals("android-35", joined.getAsJsonObject("deviceInfo").get("userAgent").asString)
        assertEquals("staging", joined.get("meetingEnv").asString)
        // Nested maps and the mixed list become plain JSON objects and arrays, and the integer 3
        // stays without a decimal point.
        assertEquals("""{"sdk":{"name":"app","version":3},"tags":["a",1]}""", joined.get("metaData").toString())
        assertEquals("""{"canProduce":true,"limits":{"video":2.5}}""", joined.get("permissions").toString())

        // calls records observer callbacks in order; drop(1) skips the first, which the network
        // tests show is onInitialized. The observer gets every entry, including those held before
        // the join.
        assertEquals(
            listOf(
                "onAudioOffEntry", "onVideoOnEntry", "onScreenShareStartedEntry", "onScreenShareStoppedEntry",
                "onScreenShareRequestedEntry", "onDominantSpeakerEntry", "onParticipantRoleToggleEntry",
                "onLegacySwitchEntry", "onMediaPermissionEntry", "onMediaPermissionEntry",
                "onAudioPlaybackFailureEntry", "onVideoPlaybackFailureEntry", "onCallJoinBeginEntry",
                "onWebSocketConnectedEntry", "onTransportConnectedEntry", "onReconnectAttemptEntry", "onDisconnectEntry"
            ),
            calls.map { it.first }.drop(1)
        )
    }

    @Test
    fun theEnvironmentChoosesTheCollector() {
        val session = newSession(Environment.PRODUCTION)
        session.authenticate(AuthPayload("peer-1", Environment.PRODUCTION))
        session.sendDisconnectEvent()
        // A PRODUCTION authenticate sends to prod, and nothing reaches nonProd.
        assertEquals(listOf("disconnect"), entries(prod, 1).map { it.get("event").asString })
        assertTrue(services.packets(nonProd).isEmpty())
    }

    @Test
    fun aSpeakerPlaybackFailureIsAnErrorAndSendsNothing() {
        val session = newSession()
        session.authenticate(AuthPayload("peer-1", Environment.STAGING))
        // SPEAKER is not accepted for playback failure: the call reports NotAcceptableDeviceType
        // through onError and adds no entry, so the disconnect flush holds only disconnect.
        session.mediaPlaybackFailed(MediaDeviceType.SPEAKER)
        session.sendDisconnectEvent()

        assertEquals(listOf("disconnect"), entries(nonProd, 1).map { it.get("event").asString })
        // argsOf gives the argument lists of each onError call; single().single() demands exactly
        // one call with one argument.
        assertEquals(NotAcceptableDeviceType, argsOf("onError").single().single())
    }

    @Test
    fun beforeAuthenticateAFlushSendsNothingAndTheSessionGoesOn() {
        val session = newSession()
        session.sendAudioToggleEvent(false)
        // The disconnect flushes with no authentication, so nothing reaches the collector.
        session.sendDisconnectEvent()
        // A fixed wait, since there is no packet to await; nothing arriving within 500 ms is taken
        // as nothing sent.
        Thread.sleep(500)
        assertTrue(services.packets(nonProd).isEmpty())

        session.authenticate(AuthPayload("peer-1", Environment.STAGING))
        session.sendReconnectEvent()
        // Only reconnect_attempt arrives: entries dropped before authenticate are not resent,
        // though the observer saw all three calls.
        assertEquals(listOf("reconnect_attempt"), entries(nonProd, 1).map { it.get("event").asString })
        assertEquals(listOf("onAudioOnEntry", "onDisconnectEntry", "onReconnectAttemptEntry"), calls.map { it.first }.drop(1))
    }
}
