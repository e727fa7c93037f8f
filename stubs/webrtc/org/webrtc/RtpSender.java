// Stand-in for org.webrtc.RtpSender (io.github.webrtc-sdk:android): the local track of one transceiver.
package org.webrtc;

public class RtpSender {
  private volatile MediaStreamTrack track;

  RtpSender(MediaStreamTrack track) {
    this.track = track;
  }

  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
