// Stand-in for org.webrtc.VideoFrame (io.github.webrtc-sdk:android): a frame without pixels.
package org.webrtc;

public class VideoFrame {
  VideoFrame() {}

  public void release() {}
}
