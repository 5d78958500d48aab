/*
 * Converts wrapped ICE server data into WebRTC peer-connection ICE servers, keeping each entry's
 * URL, username and credential.
 */
package io.evbenor.callstats.models

import org.webrtc.PeerConnection

fun IceServersWrapper.toPcIceServers(): MutableList<PeerConnection.IceServer> {
    val pcIceServers = mutableListOf<PeerConnection.IceServer>()

    for (iceServer in this.iceServers) {
        // An entry lacking either a username or a credential is skipped without notice, so a list
        // with no such pairs returns an empty list.
        if(iceServer.username != null && iceServer.credential != null){
            val peerIceServer = PeerConnection.IceServer.builder(iceServer.url)
                .setUsername(iceServer.username)
                .setPassword(iceServer.credential)
                .createIceServer()

            pcIceServers.add(peerIceServer)
        }
    }
    return pcIceServers
}
