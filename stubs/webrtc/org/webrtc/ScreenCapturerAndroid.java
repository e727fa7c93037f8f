// Stand-in for org.webrtc.ScreenCapturerAndroid (io.github.webrtc-sdk:android): keeps the projection intent,
// captures nothing, and hears MediaProjection.Callback.onStop when the system ends the projection
// (stopBySystem below, which only the stand-in has).
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
  private static ScreenCapturerAndroid active;

  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private CapturerObserver capturerObserver;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  /** Stand-in only: the system ends the projection that is capturing, as the phone's "stop sharing" chip does. */
  public static void stopBySystem() {
    ScreenCapturerAndroid s;
    synchronized (ScreenCapturerAndroid.class) {
      s = active;
    }
    if (s == null) return;
    s.stopCapture();
    s.mediaProjectionCallback.onStop();
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver capturerObserver) {
    if (mediaProjectionPermissionResultData == null) throw new IllegalStateException("no projection permission");
    this.capturerObserver = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int ignoredFramerate) {
    synchronized (ScreenCapturerAndroid.class) {
      active = this;
    }
    capturerObserver.onCapturerStarted(true);
  }

  /** Like the library, a stop from the app unregisters the callback first, so onStop is not called. */
  @Override
  public synchronized void stopCapture() {
    synchronized (ScreenCapturerAndroid.class) {
      if (active != this) return;
      active = null;
    }
    capturerObserver.onCapturerStopped();
  }

  @Override
  public synchronized void dispose() {
    stopCapture();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {}

  @Override
  public void onFrame(VideoFrame frame) {}

  @Override
  public boolean isScreencast() {
    return true;
  }
}
