// Stand-in for org.webrtc.VideoCodecInfo (io.github.webrtc-sdk:android): a codec's name and fmtp parameters.
package org.webrtc;

import java.util.List;
import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;
  public final List<String> scalabilityModes;

  public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
    this.name = name;
    this.params = params;
    this.scalabilityModes = scalabilityModes;
  }
}
