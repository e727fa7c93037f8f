// Stand-in for org.webrtc.AudioSource (io.github.webrtc-sdk:android): the microphone, which hears nothing here.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
