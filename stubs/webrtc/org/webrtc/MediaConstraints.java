// Stand-in for org.webrtc.MediaConstraints (io.github.webrtc-sdk:android); the stand-in reads none.
package org.webrtc;

public class MediaConstraints {
  public MediaConstraints() {}
}
