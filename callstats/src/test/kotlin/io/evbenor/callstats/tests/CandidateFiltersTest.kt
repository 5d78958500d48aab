/*
 * Checks the candidate filters and parseIceCandidate on one host, one srflx and one relay
 * candidate line.
 */
package io.evbenor.callstats.tests

import io.evbenor.callstats.models.ParsedIceCandidate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.IceCandidate

class CandidateFiltersTest {
    private fun candidate(line: String) = IceCandidate("0", 0, line)

    private val host = candidate("candidate:1 1 udp 2122260223 192.168.1.7 54321 typ host generation 0")
    /**
     * This line starts with a=, so the filters and parser must handle the SDP attribute prefix as
     * well as the bare candidate: form.
     */
    private val srflx = candidate("a=candidate:2 1 udp 1686052607 198.51.100.4 40000 typ srflx raddr 192.168.1.7 rport 54321")
    private val relay = candidate("candidate:3 1 tcp 41885439 203.0.113.9 3478 typ relay raddr 198.51.100.4 rport 40000")

    @Test
    fun filtersKeepTheirCandidateTypes() {
        val all = listOf(host, srflx, relay)
        assertEquals(listOf(host), all.filter(isHost))
        assertEquals(listOf(relay), all.filter(isRelay))
        assertEquals(listOf(srflx), all.filter(isReflexive))
        assertEquals(listOf(srflx, relay), all.filter(isNotHostCandidate))
        assertEquals(all, all.filter(noFilter))
    }

    @Test
    fun parseIceCandidateReadsTypeProtocolAndAddress() {
        // The address expected is the candidate's own one, not the raddr that the srflx and relay
        // lines also carry; for relay the protocol is tcp.
        assertEquals(ParsedIceCandidate("host", "udp", "192.168.1.7"), parseIceCandidate(host))
        assertEquals(ParsedIceCandidate("srflx", "udp", "198.51.100.4"), parseIceCandidate(srflx))
        assertEquals(ParsedIceCandidate("relay", "tcp", "203.0.113.9"), parseIceCandidate(relay))
    }
}
