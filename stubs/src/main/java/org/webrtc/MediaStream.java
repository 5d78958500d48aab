// Stand-in for org.webrtc.MediaStream of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

/** A media stream; the stand-in carries no media, so it only names the type. */
public class MediaStream {}
