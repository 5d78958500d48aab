package io.evbenor.callstats.events

/**
 * The EventStore class consists of a list of [EventChunk] objects and provides interfaces to add and flush entries
 * in [EventChunk]
 */
internal class EventStore<TimeStampType> {
    private var currentChunk = EventChunk<TimeStampType>(mutableListOf())
    private val flushedChunks = mutableListOf<EventChunk<TimeStampType>>()

    /**
     * Adds [EventEntry] into current [EventChunk]
     * @param entry entry to add
     */
    fun add(entry: EventEntry<TimeStampType>) {
        // No locking is done, so concurrent add and flush calls are not coordinated here.
        currentChunk.entries.add(entry)
    }

    /**
     * Caller receives the current [EventChunk] and the event store will create a new instance of same
     * and that will be used for storing further entries.
     */
    fun flush(): EventChunk<TimeStampType> {
        // The old chunk is returned whole and a new list is started; an empty chunk is still
        // returned if nothing was added.
        val currentEventChunk = currentChunk
        currentChunk = EventChunk(mutableListOf())
        // Every flushed chunk stays referenced in flushedChunks, so memory grows with the number
        // of flushes.
        flushedChunks.add(currentEventChunk)
        return currentEventChunk
    }
}
