package io.evbenor.callstats.api

import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

open class BaseApiService {
    companion object {
        /**
         * Unknown JSON keys are skipped instead of failing decoding.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
    internal val client = HttpClient();
    fun getUrl(endpoint: String): String {
        // Joins the endpoint verbatim after a slash, so a leading slash in it yields a double
        // slash.
        return "https://api.staging.example/$endpoint"
    }
}
