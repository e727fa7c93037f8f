// Stand-in for org.webrtc.Camera2Capturer (io.github.webrtc-sdk:android): a camera that starts, stops and
// switches between the two stand-in devices and delivers no frames.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * startCapture reports success at once on the caller's thread and the events handler is never
 * called, while the library opens the camera asynchronously and reports opening, frames and
 * errors; switches here always succeed.
 */
public class Camera2Capturer implements CameraVideoCapturer {
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile String cameraName;
  private CapturerObserver observer;
  private boolean capturing;

  public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
    this.cameraName = cameraName;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver capturerObserver) {
    observer = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    capturing = true;
    if (observer != null) observer.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (!capturing) return;
    capturing = false;
    if (observer != null) observer.onCapturerStopped();
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {}

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    switchCamera(switchEventsHandler, Camera2Enumerator.FRONT.equals(cameraName) ? Camera2Enumerator.BACK : Camera2Enumerator.FRONT);
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    this.cameraName = cameraName;
    boolean front = Camera2Enumerator.FRONT.equals(cameraName);
    if (switchEventsHandler != null) main.post(() -> switchEventsHandler.onCameraSwitchDone(front));
  }
}
