// Stand-in for org.webrtc.RendererCommon (io.github.webrtc-sdk:android): the renderer events type.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }
}
