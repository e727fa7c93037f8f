// Stand-in for org.webrtc.VideoSource (io.github.webrtc-sdk:android): takes the capturer's frames and drops them.
package org.webrtc;

public class VideoSource extends MediaSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {}
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }
}
