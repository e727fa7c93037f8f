// Stand-in for org.webrtc.MediaSource (io.github.webrtc-sdk:android).
package org.webrtc;

public class MediaSource {
  MediaSource() {}

  public void dispose() {}
}
