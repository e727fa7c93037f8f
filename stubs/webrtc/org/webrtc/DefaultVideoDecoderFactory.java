// Stand-in for org.webrtc.DefaultVideoDecoderFactory (io.github.webrtc-sdk:android): the same codecs as the
// encoder stand-in; makes no decoders.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return DefaultVideoEncoderFactory.codecs();
  }
}
