// Stand-in for org.webrtc.DataChannel (io.github.webrtc-sdk:android): only a type here; the stand-in makes none.
package org.webrtc;

public class DataChannel {
  DataChannel() {}
}
