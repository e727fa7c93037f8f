// Stand-in for org.webrtc.MediaStreamTrack (io.github.webrtc-sdk:android): id, kind and the enabled flag.
package org.webrtc;

/**
 * setEnabled always succeeds and dispose frees nothing, while the library's track is native.
 */
public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {}
}
