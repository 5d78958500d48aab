/*
 * Wraps each recorded event as an entry that pairs the event kind with a timestamp and a payload.
 * Each subclass fixes its Event value in its constructor, so a caller picks the kind by choosing
 * the class. Some subclasses also narrow the payload to a specific EventData type. The timestamp
 * type is a parameter, so entries carry whatever clock value the caller supplies, and EventChunk
 * batches entries that share that type.
 */
package io.evbenor.callstats.events

import kotlinx.serialization.Serializable

@Serializable(with = EventEntrySerializer::class)
sealed class EventEntry<T> (var event: Event, var timestamp: T, var metaData: EventData) {
    /**
     * PreCallTestComplete, CallJoinBegin, NetworkQualityTestEnd, ParticipantRoleToggle and
     * PingStats require their matching EventData subtype; the rest accept any payload, for example
     * EventData.EmptyData.
     */
    class PreCallTestBeginEntry<T> (timestamp: T, metaData: EventData) : EventEntry<T>(Event.PRECALL_TEST_BEGIN,  timestamp, metaData)
    class PreCallTestCompleteEntry<T> (timestamp: T, metaData: EventData.PreCallTestData) : EventEntry<T>(Event.PRECALL_TEST_COMPLETE,  timestamp, metaData)
    /**
     * Major in eventCategoryMap, like TransportConnected, PingStats, Disconnect and
     * ReconnectAttempt below; every other entry class here maps to a minor event.
     */
    class CallJoinBeginEntry<T> (timestamp: T, metaData: EventData.CallJoinData) : EventEntry<T>(Event.CALL_JOIN_BEGIN,  timestamp, metaData)
    class NetworkQualityTestBeginEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.NET_QUALITY_TEST_BEGIN,  timestamp, metaData)
    class NetworkQualityTestEndEntry<T> (timestamp: T, metaData: EventData.NetworkQualityTestData): EventEntry<T> (Event.NET_QUALITY_TEST_END,  timestamp, metaData)
    class WebSocketConnectedEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.WEBSOCKET_CONNECTED,  timestamp, metaData)
    class TransportConnectedEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.TRANSPORT_CONNECTED,  timestamp, metaData)
    class AudioOffEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.AUDIO_OFF,  timestamp, metaData)
    class AudioOnEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.AUDIO_ON,  timestamp, metaData)
    class VideoOffEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.VIDEO_OFF,  timestamp, metaData)
    class VideoOnEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.VIDEO_ON,  timestamp, metaData)
    class ScreenShareStartedEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.SCREENSHARE_STARTED,  timestamp, metaData)
    class ScreenShareStoppedEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.SCREENSHARE_STOPPED,  timestamp, metaData)
    class ScreenShareRequestedEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.SCREENSHARE_START_REQUESTED,  timestamp, metaData)
    class DominantSpeakerEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.DOMINANT_SPEAKER,  timestamp, metaData)
    class MediaPermissionEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.MEDIA_PERMISSION,  timestamp, metaData)
    class AudioPlaybackFailureEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.AUDIO_PLAY_FAILED,  timestamp, metaData)
    class VideoPlaybackFailureEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.VIDEO_PLAY_FAILED,  timestamp, metaData)
    /**
     * Despite the Failure in their names, this class and the next carry the AUDIO_TRACK_MUTED and
     * VIDEO_TRACK_MUTED events.
     */
    class AudioTrackFailureEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.AUDIO_TRACK_MUTED,  timestamp, metaData)
    class VideoTrackFailureEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.VIDEO_TRACK_MUTED,  timestamp, metaData)
    class LegacySwitchEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.LEGACY_SWITCH,  timestamp, metaData)
    class ParticipantRoleToggleEntry<T> (timestamp: T, metaData: EventData.ParticipantRoleData): EventEntry<T> (Event.PARTICIPANT_ROLE,  timestamp, metaData)
    class PingStatsEntry<T> (timestamp: T, metaData: EventData.PingStatsData): EventEntry<T> (Event.PING_STAT,  timestamp, metaData)
    class DisconnectEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.DISCONNECT,  timestamp, metaData)
    class ReconnectAttemptEntry<T> (timestamp: T, metaData: EventData): EventEntry<T> (Event.RECONNECT_ATTEMPT,  timestamp, metaData)
}
