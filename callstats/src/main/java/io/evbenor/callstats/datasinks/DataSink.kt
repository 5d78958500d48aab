package io.evbenor.callstats.datasinks

import io.evbenor.callstats.events.EventChunk
import io.evbenor.callstats.models.AuthPayload

/**
 * Where flushed event chunks go; authenticate decides for whom and to which environment.
 */
interface DataSink<TimeStampType> {
    fun authenticate(authPayload: AuthPayload)

    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun sendChunk(chunk: EventChunk<TimeStampType>)
}
