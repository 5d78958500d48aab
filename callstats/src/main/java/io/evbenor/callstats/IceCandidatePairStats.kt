/*
 * Groups byte counts, round-trip times and outgoing bitrate as nullable Doubles, none with
 * defaults.
 */
package io.evbenor.callstats

data class IceCandidatePairStats(
  val bytesReceived: Double?,
  val bytesSent: Double?,
  val currentRoundTripTime: Double?,
  val totalRoundTripTime: Double?,
  val availableOutgoingBitrate: Double?,
)
