/*
 * Checks that starting a session reports the address lookup once, through onInitialized.
 */
package io.evbenor.callstats

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest : SessionFixture() {
    @Test
    fun startingASessionReportsTheLookedUpDetails() {
        newSession()

        // single().single() fails unless onInitialized came exactly once with exactly one
        // argument.
        val details = argsOf("onInitialized").single().single() as IPDetails
        assertEquals("127.0.0.1", details.ip)
        assertEquals("Localhost", details.city)
        assertEquals("Loopback", details.region)
        assertEquals("Etc/UTC", details.timezone)
        assertEquals(Coords(0.0, 0.0), details.location?.coords)
    }
}
