/*
 * Exposes a Hive or mediasoup transport's id and stats, giving stats as a list for both.
 */
package io.evbenor.callstats.media

import io.evbenor.media.Transport
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.RtcStatsReport

class TransportFacade(
    private val isHive: Boolean,
    private val mediasoupTransport: Transport? = null,
    private val hiveTransport: HiveTransport? = null
) {
    suspend fun getStats(): List<RtcStatsReport> {
        return if (isHive) {
            // Hive returns one report, wrapped so a null report becomes an empty list; a null Hive
            // transport still throws.
            listOfNotNull(hiveTransport!!.getStats())
        } else {
            mediasoupTransport!!.getStats()
        }
    }

    /**
     * The Hive id is asserted non-null, so a Hive transport without an id throws.
     */
    val id: String
        get() = if (isHive) hiveTransport!!.id!! else mediasoupTransport!!.id
}
