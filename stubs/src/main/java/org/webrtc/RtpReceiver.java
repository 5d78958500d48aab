// Stand-in for org.webrtc.RtpReceiver of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

/** A media track's receiver; the stand-in carries no media, so it only names the type. */
public class RtpReceiver {}
