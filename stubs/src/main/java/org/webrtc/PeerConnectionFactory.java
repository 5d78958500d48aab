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

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(config, observer);
  }
}
