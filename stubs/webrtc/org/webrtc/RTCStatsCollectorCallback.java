// Stand-in for org.webrtc.RTCStatsCollectorCallback (io.github.webrtc-sdk:android).
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
