// Stand-in for org.webrtc.SurfaceViewRenderer (io.github.webrtc-sdk:android): a plain SurfaceView that takes
// init, release, mirroring and frames and draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void release() {}

  public void setMirror(boolean mirror) {}

  @Override
  public void onFrame(VideoFrame frame) {}
}
