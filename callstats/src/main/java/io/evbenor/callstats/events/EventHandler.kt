package io.evbenor.callstats.events

import io.evbenor.callstats.datasinks.DataSink
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The EventHandler class is responsible for receiving events from the rest of the sdk, storing them in an [EventStore]
 * and invoking relevant data sinks and observers.
 * @property dataSink is responsible for processing and persisting the data.
 * @property observer is responsible for observing and calling relevant callbacks.
 */
internal class EventHandler<TimeStampType>(
    private val dataSink: DataSink<TimeStampType>,
    private val observer: CallStatsObserver,
    provider: DependencyProvider
) {

    private val eventStore = EventStore<TimeStampType>()
    private val logger: Logger = provider.logger

    /**
     * Public method to receive events from rest of SDK. The [EventEntry] is stamped and added to the [EventStore];
     * major events flush the store to the data sink.
     * @param entry represents a single event received in the SDK.
     * @param timestamp is the time to stamp the entry with.
     */
    fun callEvent(entry: EventEntry<TimeStampType>, timestamp: TimeStampType) {
        // The timestamp is written onto the caller's entry object before it is stored, so the
        // stored entry and the observer callbacks both see the stamped value.
        entry.timestamp = timestamp
        // The entry is stored before the flush check, so a major event lands in the chunk it
        // flushes rather than starting the next one.
        eventStore.add(entry)
        // Observer callbacks run synchronously on the caller's thread, before any chunk is handed
        // to the data sink.
        triggerCallback(entry)
        logger.log("Received event entry: ${entry.event} with metadata: ${entry.metaData}")

        // Events missing from eventCategoryMap fall to the else branch and simply accumulate until
        // the next major event.
        when (eventCategoryMap[entry.event]) {
            EventCategory.MAJOR_EVENT -> {
                // Flushing here on the caller's thread swaps in a fresh chunk before the coroutine
                // starts, so entries added afterwards never join the chunk being sent.
                val logsChunk = eventStore.flush()
                // Sending runs in GlobalScope, so it is not cancelled with this handler and the
                // call returns without waiting for the sink.
                GlobalScope.launch {
                    dataSink.sendChunk(logsChunk)
                }
            }
            else -> Unit
        }
    }

    private fun triggerCallback(entry: EventEntry<TimeStampType>) {
        // The when has no else branch, so entry types not listed here are stored and logged but
        // trigger no observer callback.
        when (entry) {
            is EventEntry.AudioOnEntry -> observer.onAudioOnEntry(entry.metaData)
            is EventEntry.AudioOffEntry -> observer.onAudioOffEntry(entry.metaData)
            is EventEntry.VideoOnEntry -> observer.onVideoOnEntry(entry.metaData)
            is EventEntry.VideoOffEntry -> observer.onVideoOffEntry(entry.metaData)
            is EventEntry.DominantSpeakerEntry -> observer.onDominantSpeakerEntry(entry.metaData)
            is EventEntry.WebSocketConnectedEntry -> observer.onWebSocketConnectedEntry(entry.metaData)
            is EventEntry.DisconnectEntry -> observer.onDisconnectEntry(entry.metaData)
            is EventEntry.CallJoinBeginEntry -> observer.onCallJoinBeginEntry(entry.metaData)
            is EventEntry.PreCallTestBeginEntry -> observer.onPreCallTestBeginEntry(entry.metaData)
            is EventEntry.PreCallTestCompleteEntry -> observer.onPreCallTestCompleteEntry(entry.metaData)
            is EventEntry.TransportConnectedEntry -> observer.onTransportConnectedEntry(entry.metaData)
            is EventEntry.ReconnectAttemptEntry -> observer.onReconnectAttemptEntry(entry.metaData)
            is EventEntry.ScreenShareStartedEntry -> observer.onScreenShareStartedEntry(entry.metaData)
            is EventEntry.ScreenShareStoppedEntry -> observer.onScreenShareStoppedEntry(entry.metaData)
            is EventEntry.ScreenShareRequestedEntry -> observer.onScreenShareRequestedEntry(entry.metaData)
            is EventEntry.AudioPlaybackFailureEntry -> observer.onAudioPlaybackFailureEntry(entry.metaData)
            is EventEntry.AudioTrackFailureEntry -> observer.onAudioTrackFailureEntry(entry.metaData)
            is EventEntry.VideoPlaybackFailureEntry -> observer.onVideoPlaybackFailureEntry(entry.metaData)
            is EventEntry.VideoTrackFailureEntry -> observer.onVideoTrackFailureEntry(entry.metaData)
            is EventEntry.PingStatsEntry -> observer.onPingStatsEntry(entry.metaData)
            is EventEntry.MediaPermissionEntry -> observer.onMediaPermissionEntry(entry.metaData)
            is EventEntry.NetworkQualityTestBeginEntry -> observer.onNetworkQualityTestBeginEntry(entry.metaData)
            is EventEntry.NetworkQualityTestEndEntry -> observer.onNetworkQualityTestEndEntry(entry.metaData)
            is EventEntry.LegacySwitchEntry -> observer.onLegacySwitchEntry(entry.metaData)
            is EventEntry.ParticipantRoleToggleEntry -> observer.onParticipantRoleToggleEntry(entry.metaData)
        }
    }

}
