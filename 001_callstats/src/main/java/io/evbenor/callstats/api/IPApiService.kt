package io.evbenor.callstats.api

import io.evbenor.callstats.IPDetails
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString

class IPApiService: BaseApiService() {
    suspend fun getIpDetails(): IPDetails {
        val response = client.post("https://location-service.example/?token=<LOCATION_SERVICE_TOKEN>")
        val resBody = response.bodyAsText()
        // Uses the shared lenient Json; a body not matching IPDetails throws here.
        return json.decodeFromString(resBody)
    }
}
