/*
 * Runs the pre-call, connectivity and network quality tests against ICE servers and checks how
 * each ends: done with measured data, the time-limit failure with partial connectivity, or a
 * configuration failure. Results records every observer callback as a pair, so a test can check
 * both which result arrived first and that no second one followed; sleeps after the first result
 * give late callbacks time to appear.
 */
package io.evbenor.callstats

import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.models.IceServerData
import io.evbenor.callstats.models.IceServersWrapper
import io.evbenor.callstats.models.RegionalIceInformation
import io.evbenor.callstats.models.toPcIceServers
import io.evbenor.callstats.observers.TestObserver
import io.evbenor.callstats.utils.DependencyProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTestsTest : SessionFixture() {
    private class Results : TestObserver {
        /**
         * A thread-safe list, since callbacks may come from other threads while the test reads it.
         */
        val seen = CopyOnWriteArrayList<Pair<String, Any?>>()
        override fun onDone(data: Any) { seen += "done" to data }
        /**
         * A failure is recorded as its reason paired with the partial result, so one assertEquals
         * checks both.
         */
        override fun onFailure(reason: String, lastUpdatedResults: Any?) { seen += reason to lastUpdatedResults }
        override fun onError(ex: Exception) { seen += "error" to ex }
    }

    private val turn = IceServerData("turn:turn.example:3478", "user", "secret")
    private val stun = IceServerData("stun:stun.example:3478", "user", "secret")
    /**
     * Without username and credential this server is left out, so only turn counts in the pre-call
     * test.
     */
    private val bare = IceServerData("turn:open.example:3478")

    @Test
    fun thePreCallTestMeasuresConnectivityAndThroughput() {
        val session = newSession()
        session.registerIceServers(IceServersWrapper(listOf(turn, bare)))
        val results = Results()
        session.sendPreCallTestBeginEvent(results)

        // Waits for the first recorded callback, with a 25 000 limit instead of the default.
        val (outcome, data) = await("pre-call result", 25_000) { results.seen.firstOrNull() }
        assertEquals("done", outcome)
        val info = data as NetworkInformation
        // A TURN server with credentials yields host, relay and reflexive candidates, so all three
        // are true.
        assertEquals(IceConnectivity(host = true, relay = true, reflexive = true), info.connectivity)
        assertEquals(true, info.turnConnectivity)
        assertTrue("throughput ${info.throughput}", info.throughput!! > 0)
        assertEquals("127.0.0.1", info.ipDetails?.ip)
        assertEquals(info.ipDetails?.location, info.location)
        assertEquals(listOf("onInitialized", "onPreCallTestBeginEntry", "onPreCallTestCompleteEntry"), calls.map { it.first })
        // The completion event carries the same NetworkInformation the observer got.
        assertEquals(info, (argsOf("onPreCallTestCompleteEntry").single().single() as EventData.PreCallTestData).connectionInfo)
    }

    @Test
    fun withoutARelayTheRelayTestTimesOut() {
        val session = newSession()
        session.registerIceServers(IceServersWrapper(listOf(stun)))
        val preCall = Results()
        session.sendPreCallTestBeginEvent(preCall)
        val connectivity = Results()
        AndroidMeasurements(DependencyProvider(false), RuntimeEnvironment.getApplication(), observer)
            .getConnectivity(IceServersWrapper(listOf(stun)).toPcIceServers(), connectivity)

        val timeout = "Time limit exceeded for the test!"
        // The pre-call test fails with no partial data, while the plain connectivity test reports
        // host true and the other two still null.
        assertEquals(timeout to null, await("pre-call failure", 25_000) { preCall.seen.firstOrNull() })
        assertEquals(
            timeout to IceConnectivity(host = true, relay = null, reflexive = null),
            await("connectivity failure", 25_000) { connectivity.seen.firstOrNull() }
        )
        // One second later there is still one result and no completion event, so a timed-out test
        // does not report twice.
        Thread.sleep(1000)
        assertEquals(1, preCall.seen.size)
        assertEquals(listOf("onInitialized", "onPreCallTestBeginEntry"), calls.map { it.first })
    }

    @Test
    fun aRejectedConfigurationFailsTheTestInsteadOfHanging() {
        val connectivity = Results()
        thread(isDaemon = true) {
            AndroidMeasurements(DependencyProvider(false), RuntimeEnvironment.getApplication(), observer)
                .getConnectivity(IceServersWrapper(listOf(IceServerData("turn.example:3478", "user", "secret"))).toPcIceServers(), connectivity)
        }
        val (reason, partial) = await("connectivity failure") { connectivity.seen.firstOrNull() }
        assertTrue(reason, reason.startsWith("Could not create"))
        assertEquals(IceConnectivity(null, null, null), partial)
    }

    @Test
    fun theQualityTestReportsTheLastRegionsResult() {
        val session = newSession()
        session.registerIceServers(IceServersWrapper(listOf(turn)))
        val servers = listOf(IceServerInfo("turn:turn.example:3478", "user", "secret", null))
        // Three regions, the middle one with no servers.
        session.sendNetworkQualityTestBeginEvent(
            listOf(
                RegionalIceInformation("eu", servers),
                RegionalIceInformation("us", emptyList()),
                RegionalIceInformation("ap", servers)
            )
        )

        val end = await("quality end event", 25_000) { argsOf("onNetworkQualityTestEndEntry").firstOrNull() }
        val regions = (end.single() as EventData.NetworkQualityTestData).regionData
        // One or two region results are accepted; each present one must show full connectivity and
        // positive throughput.
        assertTrue(regions.size in 1..2)
        regions.forEach {
            assertEquals(IceConnectivity(host = true, relay = true, reflexive = true), it.networkResults.connectivity)
            assertTrue(it.networkResults.throughput!! > 0)
        }
        // After a second, no extra end event or other entry has arrived.
        Thread.sleep(1000)
        assertEquals(listOf("onInitialized", "onNetworkQualityTestBeginEntry", "onNetworkQualityTestEndEntry"), calls.map { it.first })
    }
}
