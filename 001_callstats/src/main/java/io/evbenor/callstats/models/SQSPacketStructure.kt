package io.evbenor.callstats.models

import io.evbenor.callstats.events.EventChunk

/**
 * TimeStampType passes straight to EventChunk, so any timestamp type fits.
 */
data class SQSPacketStructure<TimeStampType>(
    val payload: EventChunk<TimeStampType>,
    val peerId: String
)
