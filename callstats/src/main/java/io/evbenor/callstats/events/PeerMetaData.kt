/*
 * Holds one peer's identity, room, device and permission details as a serializable data class. The
 * file annotation makes Any-typed map values use contextual serializers.
 */
@file:UseContextualSerialization(Any::class)

package io.evbenor.callstats.events

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseContextualSerialization

@Serializable
data class PeerMetaData(
    val metaData: Map<String, Any>,
    var deviceInfo: DeviceInfo,
    val displayName: String,
    var meetingEnv: String?,
    val peerId: String,
    val userId: String,
    val clientSpecificId: String?,
    val roomName: String,
    val roomUUID: String,
    val permissions: Map<String, Any>,
    val participantRole: String?,
    val roomViewType: String
)
