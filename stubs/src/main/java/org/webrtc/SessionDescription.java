// Stand-in for org.webrtc.SessionDescription of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

/** An offer or answer: its type and its SDP text. */
public class SessionDescription {
  public enum Type { OFFER, PRANSWER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
