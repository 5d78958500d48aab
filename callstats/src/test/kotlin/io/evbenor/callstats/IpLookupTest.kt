/*
 * Checks the IP details lookup against a local HTTP server that answers the primary and legacy
 * paths with chosen status codes and bodies. Each case starts a new session against that server
 * and reads the details it passes to onInitialized: a usable primary answer wins, otherwise the
 * legacy answer is used, and when neither works the details are empty. An unreachable service
 * instead reaches the network info observer as an error.
 */
package io.evbenor.callstats

import com.sun.net.httpserver.HttpServer
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.utils.DependencyProvider
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The lookup's branches, against services that answer as each case needs. */
@RunWith(RobolectricTestRunner::class)
class IpLookupTest : SessionFixture() {
    private fun detailsWhen(primary: Pair<Int, String>, legacy: Pair<Int, String>): IPDetails {
        // Port 0 lets the system pick a free port; the session is pointed at it through the
        // callstats.serviceUrl property, which stays set after the call.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, answer) in listOf("/location.example" to primary, "/location-legacy.example" to legacy)) {
            server.createContext(path) { exchange ->
                val body = answer.second.toByteArray()
                exchange.sendResponseHeaders(answer.first, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        System.setProperty("callstats.serviceUrl", "http://127.0.0.1:${server.address.port}")
        try {
            newSession()
            // calls accumulates across sessions in one test, so the last onInitialized belongs to
            // the session just made.
            return argsOf("onInitialized").last().single() as IPDetails
        } finally {
            // The server stops even when the session or the cast throws; stop(0) does not wait for
            // open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun aFailingOrUnusablePrimaryLookupFallsBackToTheLegacyOne() {
        val legacy = 200 to """{"ip":"10.1.2.3","city":"Legacy"}"""
        assertEquals(IPDetails(ip = "10.1.2.3", city = "Legacy"), detailsWhen(503 to "busy", legacy))
        // A 200 with a non-JSON body counts as unusable, as a 503 does; a usable primary answer
        // with only an ip ignores the legacy answer's city.
        assertEquals(IPDetails(ip = "10.1.2.3", city = "Legacy"), detailsWhen(200 to "<html>", legacy))
        assertEquals(IPDetails(ip = "10.9.9.9"), detailsWhen(200 to """{"ip":"10.9.9.9"}""", legacy))
    }

    @Test
    fun bothLookupsFailingGiveEmptyDetails() {
        // A legacy body that is a JSON array instead of an object also fails.
        assertEquals(IPDetails(), detailsWhen(500 to "down", 200 to "[1, 2]"))
        assertEquals(IPDetails(), detailsWhen(404 to "gone", 500 to "down"))
    }

    @Test
    fun anUnreachableLookupReachesTheNetworkInfoObserverAsAnError() {
        // The port was free a moment ago and nothing listens on it now, so the connection is
        // refused.
        System.setProperty("callstats.serviceUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val seen = mutableListOf<String>()
        AndroidMeasurements(DependencyProvider(false), RuntimeEnvironment.getApplication(), observer).getNetworkInfo(emptyList(), object : TestObserver {
            override fun onDone(data: Any) { seen += "done" }
            override fun onFailure(reason: String, lastUpdatedResults: Any?) { seen += "failure" }
            override fun onError(ex: Exception) { seen += "error" }
        })
        // Only onError fires: an unreachable service is neither done nor a failure with partial
        // results.
        assertEquals(listOf("error"), seen)
    }
}
