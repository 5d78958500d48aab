package io.evbenor.callstats.api

import io.evbenor.callstats.events.DateSerializer
import io.evbenor.callstats.events.PlainValueSerializer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

private const val BASE_URL = "https://api.staging.example/"

open class BaseApiService {

    companion object {
        val json = Json {
            // Response fields not declared in the target class are skipped instead of failing
            // decoding.
            ignoreUnknownKeys = true
            // Timestamps as ISO-8601 strings; the plain values of metadata maps as JSON values.
            serializersModule = SerializersModule {
                contextual(Date::class, DateSerializer)
                contextual(Any::class, PlainValueSerializer)
            }
        }

        /**
         * With the system property callstats.serviceUrl set (for example http://127.0.0.1:8765),
         * https://<host><path> is called as <serviceUrl>/<host><path>; unset, the url stands.
         */
        fun serviceUrl(url: String): String {
            val serviceUrl = System.getProperty("callstats.serviceUrl") ?: return url
            return serviceUrl.trimEnd('/') + "/" + url.removePrefix("https://")
        }
    }

    fun getUrl(endpoint: String): String {
        // Plain concatenation after a trailing slash, so an endpoint starting with "/" yields a
        // double slash.
        return BASE_URL + endpoint
    }

    internal val client = HttpClient {
        install(Logging) {
            logger = Logger.DEFAULT
            // NONE: urls carry access tokens and bodies carry the user's IP, location and call data,
            // none of which may reach the device logs.
            level = LogLevel.NONE
        }
    }
}
