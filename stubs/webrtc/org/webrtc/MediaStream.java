// Stand-in for org.webrtc.MediaStream (io.github.webrtc-sdk:android): only a type here; the stand-in makes none.
package org.webrtc;

public class MediaStream {
  MediaStream() {}
}
