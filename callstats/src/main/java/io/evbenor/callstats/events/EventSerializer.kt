/*
 * Writes each Event as its constant name in lowercase and reads it back by uppercasing the text
 * and looking the constant up by name, so the encoded form is one plain string.
 */
package io.evbenor.callstats.events

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(ExperimentalSerializationApi::class)
@Serializer(forClass = Event::class)
object EventSerializer : KSerializer<Event> {
    /**
     * A primitive string descriptor makes formats emit a bare string rather than an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "event",
            PrimitiveKind.STRING,
        )

    override fun serialize(encoder: Encoder, value: Event) {
        encoder.encodeString(value.name.lowercase())
    }

    override fun deserialize(decoder: Decoder): Event {
        // Accepts text in any letter case; valueOf throws IllegalArgumentException if no constant
        // matches.
        return Event.valueOf(
            decoder.decodeString().uppercase(),
        )
    }
}
