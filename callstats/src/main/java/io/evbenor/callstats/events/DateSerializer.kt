/*
 * Encodes a Date through its Instant, whose toString gives the UTC ISO-8601 text, and decodes with
 * Instant.parse, so both directions use the same text shape.
 */
package io.evbenor.callstats.events

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A Date as an ISO-8601 UTC string, for example 2024-05-01T10:15:30.250Z.
 */
object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("java.util.Date", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(value.toInstant().toString())
    }

    /**
     * Text that Instant.parse cannot read throws DateTimeParseException here instead of giving
     * null.
     */
    override fun deserialize(decoder: Decoder): Date =
        Date.from(java.time.Instant.parse(decoder.decodeString()))
}
