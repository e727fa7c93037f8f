// Stand-in for org.webrtc.VideoEncoder (io.github.webrtc-sdk:android): only a type here; nothing encodes.
package org.webrtc;

public interface VideoEncoder {}
