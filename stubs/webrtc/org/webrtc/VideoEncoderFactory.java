// Stand-in for org.webrtc.VideoEncoderFactory (io.github.webrtc-sdk:android); its codec order is the offer's order.
package org.webrtc;

public interface VideoEncoderFactory {
  VideoEncoder createEncoder(VideoCodecInfo info);

  VideoCodecInfo[] getSupportedCodecs();
}
