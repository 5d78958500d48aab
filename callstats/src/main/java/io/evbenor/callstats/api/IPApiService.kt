/*
 * Fetches IP location details from a primary endpoint with GET, then from a secondary endpoint
 * with POST, and decodes the JSON body into IPDetails. A non-OK status, or a body that fails to
 * read or decode, moves on to the next step. If both steps fail, a default IPDetails is returned.
 * Exceptions thrown by execute itself are not caught here and reach the caller.
 */
package io.evbenor.callstats.api

import io.evbenor.callstats.IPDetails
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

internal class IPApiService : BaseApiService() {

    companion object {
        private const val LOCATION_ENDPOINT = "https://location.example"
        private const val LOCATION_LEGACY_ENDPOINT = "https://location-legacy.example/?token=YOUR_TOKEN"
    }

    suspend fun getIpDetails(): IPDetails {
        val locationResponse = HttpStatement(
            builder = HttpRequestBuilder().apply {
                url(serviceUrl(LOCATION_ENDPOINT))
                method = HttpMethod.Get
            },
            client = client
        ).execute()

        // Only an exact 200 counts, so a 204 or a redirect status goes straight to the secondary
        // request.
        if (locationResponse.status == HttpStatusCode.OK) {
            try {
                val result = locationResponse.bodyAsText()
                return json.decodeFromString(result)
            } catch (e: Exception) {
                // fall back to the legacy endpoint
            }
        }
        val locationLegacyResponse = HttpStatement(
            builder = HttpRequestBuilder().apply {
                url(serviceUrl(LOCATION_LEGACY_ENDPOINT))
                method = HttpMethod.Post
            },
            client = client
        ).execute()
        if (locationLegacyResponse.status == HttpStatusCode.OK) {
            try {
                val result = locationLegacyResponse.bodyAsText()
                return json.decodeFromString(result)
            } catch (e: Exception) {
                // fall back to empty details
            }
        }
        // Callers get default-constructed details rather than an exception when neither response
        // decoded.
        return IPDetails()
    }
}
