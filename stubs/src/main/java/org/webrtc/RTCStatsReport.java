// Stand-in for org.webrtc.RTCStatsReport of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

import java.util.Map;

/** A peer connection's stats at one time, keyed by stats id. */
public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public long getTimestampUs() {
    return timestampUs;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }

  @Override
  public String toString() {
    return "{timestampUs: " + timestampUs + ", stats: " + stats.values() + "}";
  }
}
