package io.evbenor.callstats

import io.evbenor.callstats.models.Environment
import io.evbenor.callstats.observers.CallStatsObserver
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import services.ServiceStandIn

/** Runs the services stand-in on 127.0.0.1, points the library at it and records the observer's calls. */
abstract class SessionFixture {
    lateinit var services: ServiceStandIn
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    /**
     * toString, hashCode and equals are answered without being recorded; any other call is
     * appended with its arguments (an empty list when there are none) and returns null.
     */
    val observer = Proxy.newProxyInstance(
        CallStatsObserver::class.java.classLoader, arrayOf(CallStatsObserver::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "toString" -> "recording observer"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> calls.add(method.name to (args?.toList() ?: emptyList())).let { null }
        }
    } as CallStatsObserver

    @Before
    fun startServices() {
        services = ServiceStandIn.start(0)
        System.setProperty("callstats.serviceUrl", "http://127.0.0.1:${services.port()}")
    }

    @After
    fun stopServices() {
        System.clearProperty("callstats.serviceUrl")
        services.stop()
    }

    fun newSession(env: Environment = Environment.STAGING) =
        CallStats(RuntimeEnvironment.getApplication(), false, observer, env)

    fun argsOf(name: String): List<List<Any?>> = calls.filter { it.first == name }.map { it.second }

    /** Waits, at most the time given, until the condition holds. */
    fun <T> await(what: String, timeoutMs: Long = 15_000, probe: () -> T?): T {
        // Polls every 50 ms and returns the first non-null probe result; on timeout fail throws,
        // listing the recorded call names, so the throw after it is never reached.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what; observer calls: ${calls.map { it.first }}")
        throw AssertionError()
    }
}
