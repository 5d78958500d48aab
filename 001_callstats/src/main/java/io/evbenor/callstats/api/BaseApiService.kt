package io.evbenor.callstats.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import kotlinx.serialization.json.Json

private const val BASE_URL = "https://api.staging.example/"

open class BaseApiService {

    companion object {
        val json = Json {
            // Response fields not declared in the target class are skipped instead of failing
            // decoding.
            ignoreUnknownKeys = true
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
            // ALL logs headers and bodies of every request and response.
            level = LogLevel.ALL
        }
    }
}
