/*
 * Predicates over WebRTC ICE candidates, each but noFilter built on parseIceCandidate and
 * comparing the candidate type token in the SDP line with a fixed type. noFilter accepts every
 * candidate.
 */
package io.evbenor.callstats.tests

import io.evbenor.callstats.models.ParsedIceCandidate
import org.webrtc.IceCandidate

val noFilter: (IceCandidate) -> Boolean = { _ -> true }

val isHost: (IceCandidate) -> Boolean = { iceCandidate ->
    val parsed = parseIceCandidate(iceCandidate)
    parsed.type == "host"
}

val isNotHostCandidate: (IceCandidate) -> Boolean = { iceCandidate ->
    val parsed = parseIceCandidate(iceCandidate)
    parsed.type != "host"
}

val isRelay: (IceCandidate) -> Boolean = { iceCandidate ->
    val parsed = parseIceCandidate(iceCandidate)
    parsed.type == "relay"
}

val isReflexive: (IceCandidate) -> Boolean = { iceCandidate ->
    parseIceCandidate(iceCandidate).type == "srflx"
}

/**
 * Splits the text after "candidate:" on single spaces and reads fixed positions: token 2 is the
 * protocol, 4 the address and 7 the type. A line with fewer than eight tokens makes the indexing
 * throw.
 */
fun parseIceCandidate(iceCandidate: IceCandidate): ParsedIceCandidate {
    val sdp = iceCandidate.sdp
    val sdpPrefix = "candidate:"
    val start = sdp.indexOf(sdpPrefix) + sdpPrefix.length
    val iceCandidateSDPTokens = sdp.substring(start).split(" ")
    return ParsedIceCandidate(
        type = iceCandidateSDPTokens[7],
        protocol = iceCandidateSDPTokens[2],
        address = iceCandidateSDPTokens[4]
    )
}
