// Stand-in for org.webrtc.EglBase (io.github.webrtc-sdk:android): a shared context handle with no EGL behind it.
package org.webrtc;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return new EglBase() {
      private final Context context = () -> 0L;

      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
