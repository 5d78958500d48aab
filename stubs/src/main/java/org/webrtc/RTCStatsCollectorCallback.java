// Stand-in for org.webrtc.RTCStatsCollectorCallback of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

/** Receives a stats report, on the stand-in's thread. */
public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
