// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (io.github.webrtc-sdk:android): keeps the record-error
// callback; the stand-in microphone never fails, so it is never called here.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public static class Builder {
    private AudioRecordErrorCallback audioRecordErrorCallback;

    private Builder() {}

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
      this.audioRecordErrorCallback = audioRecordErrorCallback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(audioRecordErrorCallback);
    }
  }

  final AudioRecordErrorCallback audioRecordErrorCallback;

  private JavaAudioDeviceModule(AudioRecordErrorCallback audioRecordErrorCallback) {
    this.audioRecordErrorCallback = audioRecordErrorCallback;
  }

  /**
   * Ignores the context, which the library's builder keeps to open the audio devices.
   */
  public static Builder builder(Context context) {
    return new Builder();
  }

  @Override
  public void release() {}
}
