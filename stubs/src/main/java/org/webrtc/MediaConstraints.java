// Stand-in for org.webrtc.MediaConstraints of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

/** Constraints for an offer or answer; the stand-in negotiates data channels only and needs none. */
public class MediaConstraints {}
