// Stand-in for org.webrtc.VideoDecoder (io.github.webrtc-sdk:android): only a type here; nothing decodes.
package org.webrtc;

public interface VideoDecoder {}
