// Stand-in for org.webrtc.AudioTrack (io.github.webrtc-sdk:android); it carries no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}
