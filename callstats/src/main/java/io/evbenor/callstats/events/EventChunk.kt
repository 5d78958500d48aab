/*
 * Holds a serializable, mutable batch of entries sharing one timestamp type.
 */
package io.evbenor.callstats.events

import kotlinx.serialization.Serializable

@Serializable
class EventChunk<TimeStampType> (val entries: MutableList<EventEntry<TimeStampType>>)
