package io.evbenor.callstats.datasinks

import io.evbenor.callstats.api.CollectorApiService
import io.evbenor.callstats.events.EventChunk
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.models.SQSPacketStructure
import io.evbenor.callstats.utils.Logger
import java.util.Date

/**
 * Sends each chunk, with the peer id, to the collector of the environment given to authenticate.
 * Before authenticate, and when a post fails, the chunk is logged as an error and dropped.
 */
class SQSDataSink<TimeStampType>(private val logger: Logger) : DataSink<TimeStampType> {
    private var peerId: String? = null
    private var collector: CollectorApiService? = null

    override fun authenticate(authPayload: AuthPayload) {
        // Calling authenticate again replaces the collector and peer id; later chunks go to the
        // new environment.
        collector = CollectorApiService(authPayload.env)
        peerId = authPayload.peerId
    }

    override suspend fun sendChunk(chunk: EventChunk<TimeStampType>) {
        // Local copies let the null check smart-cast, and an authenticate call during the send
        // cannot change them.
        val peerId = peerId
        val collector = collector
        if (peerId == null || collector == null) {
            logger.logError("Not authenticated, dropping ${chunk.entries.size} event entries")
            return
        }
        try {
            // Every entry of the library is stamped with a java.util.Date.
            @Suppress("UNCHECKED_CAST")
            collector.sendCallStats(SQSPacketStructure(chunk, peerId) as SQSPacketStructure<Date>)
        } catch (ex: Exception) {
            // The failed chunk is neither retried nor kept.
            logger.logError("Exception while sending event entries: $ex")
        }
    }
}
