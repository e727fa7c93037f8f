// Stand-in for org.webrtc.DefaultVideoEncoderFactory (io.github.webrtc-sdk:android): lists the software codecs
// in the library's order (VP8, AV1, VP9, H264) and makes no encoders.
package org.webrtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor's arguments are ignored, and no hardware codecs are listed, though the library
 * adds them from the device.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return codecs();
  }

  static VideoCodecInfo[] codecs() {
    Map<String, String> vp9 = new HashMap<>();
    vp9.put("profile-id", "0");
    Map<String, String> av1 = new HashMap<>();
    av1.put("level-idx", "5");
    av1.put("profile", "0");
    av1.put("tier", "0");
    Map<String, String> h264 = new HashMap<>();
    h264.put("level-asymmetry-allowed", "1");
    h264.put("packetization-mode", "1");
    h264.put("profile-level-id", "42e01f");
    return new VideoCodecInfo[] {
      new VideoCodecInfo("VP8", new HashMap<>(), Collections.emptyList()),
      new VideoCodecInfo("AV1", av1, Collections.emptyList()),
      new VideoCodecInfo("VP9", vp9, Collections.emptyList()),
      new VideoCodecInfo("H264", h264, Collections.emptyList()),
    };
  }
}
