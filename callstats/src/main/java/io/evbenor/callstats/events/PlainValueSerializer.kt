package io.evbenor.callstats.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The plain values of metadata maps as their JSON equivalents: strings, numbers and booleans as
 * themselves, enums by name, maps as objects and lists as arrays. Read back, a value stays JSON.
 */
object PlainValueSerializer : KSerializer<Any> {
    /**
     * JsonElement's serializer works only with a JSON encoder or decoder, so this serializer is
     * bound to JSON formats too.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any) {
        encoder.encodeSerializableValue(JsonElement.serializer(), toJson(value))
    }

    /**
     * Returns a JsonElement, not the original Kotlin type, so a map read back is a JsonObject.
     */
    override fun deserialize(decoder: Decoder): Any =
        decoder.decodeSerializableValue(JsonElement.serializer())

    /**
     * JsonElement is matched before Map and Iterable because JsonObject is a Map and JsonArray a
     * List and would otherwise be rebuilt. Map keys become strings through toString.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
