// Stand-in for org.webrtc.VideoDecoderFactory (io.github.webrtc-sdk:android); its codec order is the answer's order.
package org.webrtc;

public interface VideoDecoderFactory {
  VideoDecoder createDecoder(VideoCodecInfo info);

  default VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[0];
  }
}
