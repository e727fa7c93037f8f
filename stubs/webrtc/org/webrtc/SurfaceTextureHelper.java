// Stand-in for org.webrtc.SurfaceTextureHelper (io.github.webrtc-sdk:android): a SurfaceTexture and a listener; no GL work.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
  private SurfaceTexture surfaceTexture;
  private VideoSink listener;

  private SurfaceTextureHelper() {}

  /**
   * Ignores both arguments and starts no thread; the library starts a named thread with its own
   * EGL context here.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public synchronized void startListening(VideoSink listener) {
    if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    this.listener = listener;
  }

  public synchronized void stopListening() {
    listener = null;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {}

  public synchronized SurfaceTexture getSurfaceTexture() {
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }

  public synchronized void dispose() {
    listener = null;
    if (surfaceTexture != null) surfaceTexture.release();
    surfaceTexture = null;
  }
}
