/*
 * Exposes the id and stats of either a Hive or a mediasoup producer, dispatching on isHive for
 * each call.
 */
package io.evbenor.callstats.media

import io.evbenor.media.Producer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.RtcStatsReport

class ProducerFacade(
    private val isHive: Boolean,
    private val mediasoupProducer: Producer? = null,
    private val hiveProducer: HiveProducer? = null
) {
    val id: String
        get() = if (isHive) hiveProducer!!.id else mediasoupProducer!!.id

    /**
     * A null Hive producer yields null stats, while a null mediasoup producer throws.
     */
    suspend fun getStats(): RtcStatsReport? = if (isHive) {
        hiveProducer?.getStats()
    } else {
        mediasoupProducer!!.getStats()
    }
}
