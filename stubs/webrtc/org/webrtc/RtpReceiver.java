// Stand-in for org.webrtc.RtpReceiver (io.github.webrtc-sdk:android): the remote track of one transceiver.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
