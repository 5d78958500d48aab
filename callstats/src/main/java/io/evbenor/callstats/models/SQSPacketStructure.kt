/*
 * Serializable envelope pairing one event chunk, generic over its timestamp type, with a peer id
 * string.
 */
package io.evbenor.callstats.models

import io.evbenor.callstats.events.EventChunk
import kotlinx.serialization.Serializable

@Serializable
data class SQSPacketStructure<TimeStampType>(
    val payload: EventChunk<TimeStampType>,
    val peerId: String
)
