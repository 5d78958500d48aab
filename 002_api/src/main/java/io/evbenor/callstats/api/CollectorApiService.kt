package io.evbenor.callstats.api

import io.evbenor.callstats.models.Environment
import io.evbenor.callstats.models.SQSPacketStructure
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

internal class CollectorApiService(environment: Environment): BaseApiService() {

    private val endpoint: String

    init {
        // Any environment other than production goes to the non-production collector.
        endpoint = if (environment == Environment.PRODUCTION) {
            "https://collector.prod.analytics.example/api/v1/message"
        } else {
            "https://collector.non-prod.analytics.example/api/v1/message"
        }
    }

    companion object {
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_ENTRIES = "entries"
        private const val KEY_ENTRY_TYPE = "type"
        private const val KEY_METADATA = "metaData"
        private const val KEY_METADATA_TYPE = "type"
        private const val KEY_ENTRY_EVENT = "event"
    }

    /**
     * Serializes the packet, strips entry and metadata type keys, renames the join event, then
     * posts the result; an empty entries array is posted as is.
     */
    suspend fun sendCallStats(packet: io.evbenor.callstats.models.SQSPacketStructure) {
        val jsonString = BaseApiService.json.encodeToString(io.evbenor.callstats.models.SQSPacketStructure.serializer(), packet)

        // Modify payload part where required. SQS to Collector
        val jsonObject = (BaseApiService.json.parseToJsonElement(jsonString) as JsonObject).toMutableMap()
        val payloadObject = (jsonObject[KEY_PAYLOAD] as JsonObject).toMutableMap()
        val entriesArray = (payloadObject[KEY_ENTRIES] as JsonArray).toMutableList()
        // Each entry is rebuilt as a mutable map and written back at its own index, so entry order
        // and count are kept; an entry that is not an object, or lacks a metaData object, throws
        // and nothing is sent.
        entriesArray.forEachIndexed { index, element ->
            val entry = (element as JsonObject).toMutableMap()

            // Remove type

            entry.remove(KEY_ENTRY_TYPE)

            // Remove type from metadata
            val metaDataMap = (entry[KEY_METADATA] as JsonObject).toMutableMap()
            // The metadata is only re-encoded when it actually held a type key, so untouched
            // metadata stays as parsed.
            if (metaDataMap.containsKey(KEY_METADATA_TYPE)) {
                metaDataMap.remove(KEY_METADATA_TYPE)
                entry[KEY_METADATA] = BaseApiService.json.encodeToJsonElement(metaDataMap)
            }

            // Change call_join_begin to call_join
            val event = entry[KEY_ENTRY_EVENT] as? JsonPrimitive
            // A missing or non-primitive event leaves the entry unchanged; only the exact string
            // call_join_begin is renamed.
            if (event?.content == "call_join_begin") {
                entry[KEY_ENTRY_EVENT] = BaseApiService.json.encodeToJsonElement("call_join")
            }

            entriesArray[index] = BaseApiService.json.encodeToJsonElement(entry)
        }
        // Changes to the copied maps do not reach the parsed tree, so each level must be written
        // back, innermost first.
        payloadObject[KEY_ENTRIES] = BaseApiService.json.encodeToJsonElement(entriesArray)
        jsonObject[KEY_PAYLOAD] = BaseApiService.json.encodeToJsonElement(payloadObject)

        HttpStatement(
            builder = HttpRequestBuilder().apply {
                url(endpoint)
                setBody(BaseApiService.json.encodeToString(jsonObject))
                method = HttpMethod.Post
            },
            client = client
        ).execute()
    }
}
