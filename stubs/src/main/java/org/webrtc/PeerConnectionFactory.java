// Stand-in for org.webrtc.PeerConnectionFactory of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

import android.content.Context;

/** Makes the stand-in's peer connections; there is no native library to load. */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Options {}

  public static class Builder {
    public Builder setOptions(Options options) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  /**
   * Does nothing here, whereas the real one loads the native WebRTC library.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  /** Null, as the real one gives for a rejected configuration: an ICE url without its scheme. */
  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    for (PeerConnection.IceServer server : config.iceServers) {
      for (String url : server.urls) {
        if (!url.matches("(stun|stuns|turn|turns):.+")) return null;
      }
    }
    return new PeerConnection(config, observer);
  }
}
