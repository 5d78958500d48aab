// Stand-in for org.webrtc.SdpObserver of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

/** Told, on the stand-in's thread, how creating or applying a session description went. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sessionDescription);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
