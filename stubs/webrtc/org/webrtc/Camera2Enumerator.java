// Stand-in for org.webrtc.Camera2Enumerator (io.github.webrtc-sdk:android): two cameras, "0" at the back and
// "1" at the front.
package org.webrtc;

import android.content.Context;

/**
 * The list is fixed, while the library asks the system for the phone's cameras.
 */
public class Camera2Enumerator {
  static final String BACK = "0";
  static final String FRONT = "1";

  private final Context context;

  public Camera2Enumerator(Context context) {
    this.context = context;
  }

  public String[] getDeviceNames() {
    return new String[] {BACK, FRONT};
  }

  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Camera2Capturer(context, deviceName, eventsHandler);
  }
}
