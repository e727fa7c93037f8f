// Stand-in for org.webrtc.VideoSink (io.github.webrtc-sdk:android).
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
