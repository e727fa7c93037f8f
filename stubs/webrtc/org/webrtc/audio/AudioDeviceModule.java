// Stand-in for org.webrtc.audio.AudioDeviceModule (io.github.webrtc-sdk:android).
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
