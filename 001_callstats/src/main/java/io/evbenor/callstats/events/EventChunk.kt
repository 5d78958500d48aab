package io.evbenor.callstats.events

/**
 * The timestamp type is left generic so callers choose their own clock representation; a chunk
 * keeps its entries in the given list order.
 */
class EventChunk<TimeStampType> (val entries: List<EventEntry<TimeStampType>>)
