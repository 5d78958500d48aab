/*
 * Writes an entry as a three-field structure whose timestamp format comes from the serializer
 * passed in, so one class serves any timestamp type. The element indices used in serialize must
 * match the order in which the descriptor declares the elements.
 */
package io.evbenor.callstats.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure

/**
 * Writes an entry as its event name, timestamp and metadata. Entries are only ever sent, so
 * reading one back is not supported.
 */
class EventEntrySerializer<T>(private val timestampSerializer: KSerializer<T>) :
    KSerializer<EventEntry<T>> {
    /**
     * Indices follow declaration order: event is 0, timestamp 1 and metaData 2.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("EventEntry") {
        element("event", EventSerializer.descriptor)
        element("timestamp", timestampSerializer.descriptor)
        element("metaData", EventData.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: EventEntry<T>) {
        // encodeStructure begins the structure, runs the block and ends it, so all three elements
        // land in one object.
        encoder.encodeStructure(descriptor) {
            encodeSerializableElement(descriptor, 0, EventSerializer, value.event)
            encodeSerializableElement(descriptor, 1, timestampSerializer, value.timestamp)
            encodeSerializableElement(descriptor, 2, EventData.serializer(), value.metaData)
        }
    }

    override fun deserialize(decoder: Decoder): EventEntry<T> =
        throw SerializationException("Event entries are only sent, never read back")
}
