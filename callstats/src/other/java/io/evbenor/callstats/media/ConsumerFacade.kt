/*
 * Wraps either a Hive or a mediasoup consumer behind one interface, choosing by isHive on every
 * access; the chosen backend must be non-null or the !! throws.
 */
package io.evbenor.callstats.media

import io.evbenor.media.Consumer
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.webrtc.RtcStatsReport

class ConsumerFacade(
    private val isHive: Boolean,
    private val mediasoupConsumer: Consumer? = null,
    private val hiveConsumer: HiveConsumer? = null
) {
    val id: String
        get() = if (isHive) hiveConsumer!!.id else mediasoupConsumer!!.id

    /**
     * A null Hive appData becomes an empty map.
     */
    val appData: Map<String, Any>
        get() = if (isHive) hiveConsumer!!.appData ?: emptyMap() else mediasoupConsumer!!.appData

    val producerId: String
        get() = if (isHive) hiveConsumer!!.producerId else mediasoupConsumer!!.producerID

    val producingPeerId: String
        get() = if (isHive) hiveConsumer!!.peerId else {
            // On the mediasoup side the peer id comes from appData under peerId; a missing or
            // non-String value yields an empty string.
            val peerIdValue = mediasoupConsumer!!.appData["peerId"]
            if (peerIdValue is String) peerIdValue else ""
        }

    /**
     * Only the Hive branch tolerates a missing consumer, returning null; the mediasoup branch
     * throws.
     */
    suspend fun getStats(): RtcStatsReport? = if (isHive) {
        hiveConsumer?.getStats()
    } else {
        mediasoupConsumer!!.getStats()
    }
}
