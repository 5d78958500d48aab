/*
 * Serializes a call-stats packet to JSON, rewrites each entry inside its payload, and posts the
 * result to a collector URL chosen by environment. The packet is encoded, reparsed into a JSON
 * tree and copied into mutable maps. Each entry then loses its "type" field and its metadata
 * "type" field, and an event of "call_join_begin" becomes "call_join". The edited levels are
 * reinserted from the inside out before the POST.
 */
package io.evbenor.callstats.api

import io.evbenor.callstats.models.Environment
import io.evbenor.callstats.models.SQSPacketStructure
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.util.Date
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

class CollectorApiService(
    environment: Environment,
) : BaseApiService() {
    /**
     * Only PRODUCTION selects the production URL; every other Environment value posts to the
     * non-production one.
     */
    private val endpoint =
        if (environment == Environment.PRODUCTION) {
            "https://collector.prod.example/api/v1/message"
        } else {
            "https://collector.non-prod.example/api/v1/message"
        }

    companion object {
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_ENTRIES = "entries"
        /**
         * Shares the string "type" with KEY_METADATA_TYPE, but it is removed from the entry itself
         * rather than from its metadata.
         */
        private const val KEY_ENTRY_TYPE = "type"
        private const val KEY_METADATA = "metaData"
        private const val KEY_METADATA_TYPE = "type"
        private const val KEY_ENTRY_EVENT = "event"
    }

    suspend fun sendCallStats(packet: SQSPacketStructure<Date>) {
        // Any missing payload, entries, entry or metaData, or one of another JSON shape, makes
        // these casts throw.
        val jsonObject = (json.parseToJsonElement(json.encodeToString(packet)) as JsonObject).toMutableMap()
        val payloadElement = jsonObject[KEY_PAYLOAD] as JsonObject
        val payload = payloadElement.toMutableMap()

        val entriesElement = payload[KEY_ENTRIES] as JsonArray
        val entries = entriesElement.toMutableList()

        entries.forEachIndexed { index, element ->
            val entry = (element as JsonObject).toMutableMap()

            // Remove type field
            entry.remove(KEY_ENTRY_TYPE)

            // Handle metadata type removal
            val metaElement = entry[KEY_METADATA] as JsonObject
            val meta = metaElement.toMutableMap()
            if (meta.containsKey(KEY_METADATA_TYPE)) {
                meta.remove(KEY_METADATA_TYPE)
                entry[KEY_METADATA] = json.encodeToJsonElement(meta)
            }

            // Fix event name from call_join_begin to call_join
            val eventElement = entry[KEY_ENTRY_EVENT] as? JsonPrimitive
            if (eventElement?.content == "call_join_begin") {
                entry[KEY_ENTRY_EVENT] = json.encodeToJsonElement("call_join")
            }

            // Setting by index keeps the list size, so the loop still visits every entry.
            entries[index] = json.encodeToJsonElement(entry)
        }

        // JsonObject and JsonArray cannot be edited, so each edited copy must be put back into its
        // parent, entries first and then the payload.
        payload[KEY_ENTRIES] = json.encodeToJsonElement(entries)
        jsonObject[KEY_PAYLOAD] = json.encodeToJsonElement(payload)

        client.post(serviceUrl(endpoint)) {
            setBody(json.encodeToString(jsonObject))
        }
    }
}
