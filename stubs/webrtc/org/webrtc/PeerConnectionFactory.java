// Stand-in for org.webrtc.PeerConnectionFactory (io.github.webrtc-sdk:android): makes stand-in connections,
// sources and tracks, and hands the codec factories' lists to the connections' SDP.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Only the two codec factories are kept: the audio device module, initialization options and track
 * sources go unused, dispose frees nothing, and no initialize call is needed first, whereas the
 * library throws without one.
 */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      Builder() {}

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;

    private Builder() {}

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory);
    }
  }

  private final VideoEncoderFactory videoEncoderFactory;
  private final VideoDecoderFactory videoDecoderFactory;

  private PeerConnectionFactory(VideoEncoderFactory encoders, VideoDecoderFactory decoders) {
    videoEncoderFactory = encoders;
    videoDecoderFactory = decoders;
  }

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(this, rtcConfig, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public void dispose() {}

  /** Video codecs in the order an offer (encoders) or an answer (decoders) lists them. */
  VideoCodecInfo[] videoCodecs(boolean offer) {
    // Stub-only: with no codec factory set, video sections get an m= line with no payload types.
    VideoCodecInfo[] c = offer
        ? (videoEncoderFactory == null ? null : videoEncoderFactory.getSupportedCodecs())
        : (videoDecoderFactory == null ? null : videoDecoderFactory.getSupportedCodecs());
    return c == null ? new VideoCodecInfo[0] : c;
  }
}
