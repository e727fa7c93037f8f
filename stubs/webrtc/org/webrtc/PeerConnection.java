// Stand-in for org.webrtc.PeerConnection (io.github.webrtc-sdk:android). No media flows: it writes SDP from its
// transceivers and the factory's codec order, answers the SDP observers, reports one 127.0.0.1 host candidate per
// media section, and goes CONNECTING then CONNECTED once both descriptions are set and a remote candidate came.
// Audio stats grow with connected time while the local audio track is enabled. Callbacks come on the main looper,
// as the library's come on its own thread; none come after close() but CLOSED.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * No network work runs, so the state follows the descriptions alone; onSignalingChange,
 * onIceConnectionChange, onIceGatheringChange and onRenegotiationNeeded are never called, though
 * the library reports each.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public boolean enableImplicitRollback;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final PeerConnectionFactory factory;
  private final RTCConfiguration config;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final long sessionId = System.nanoTime() & 0xffffffffL;
  private int version;
  private SignalingState signaling = SignalingState.STABLE;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;
  private boolean localSet;
  private boolean remoteSet;
  private boolean remoteCandidate;
  private volatile boolean closed;
  /** The other side's media sections, from its last description. */
  private List<String> remote = new ArrayList<>();
  private final Set<Integer> tracksReported = new HashSet<>();
  private int candidatesReported;
  private long audioMs;
  private long audioTick;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config;
    this.observer = observer;
  }

  private void post(Runnable r) {
    main.post(() -> {
      if (!closed) r.run();
    });
  }

  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    // Always appends a new transceiver, whereas the library first reuses an unused one of the same
    // kind, such as one a remote offer made receive-only.
    RtpTransceiver t = new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, track);
    transceivers.add(t);
    return t.getSender();
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, write(true));
    post(() -> sdpObserver.onCreateSuccess(sdp));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
      post(() -> sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state."));
      return;
    }
    SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, write(false));
    post(() -> sdpObserver.onCreateSuccess(sdp));
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (sdp.type == SessionDescription.Type.OFFER
        && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER)) {
      signaling = SignalingState.HAVE_LOCAL_OFFER;
    } else if (sdp.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER) {
      signaling = SignalingState.STABLE;
    } else {
      fail(sdpObserver, "local " + sdp.type);
      return;
    }
    localSet = true;
    post(sdpObserver::onSetSuccess);
    int sections = sections(sdp.description).size();
    // The library gathers candidates after this call and reports gathering progress; here they are
    // queued at once, with none for sections already reported.
    for (int i = candidatesReported; i < sections; i++) {
      IceCandidate c = new IceCandidate(String.valueOf(i), i,
          "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host generation 0");
      post(() -> observer.onIceCandidate(c));
    }
    candidatesReported = Math.max(candidatesReported, sections);
    check();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    boolean offer = sdp.type == SessionDescription.Type.OFFER;
    if (offer && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER
        || (signaling == SignalingState.HAVE_LOCAL_OFFER && config.enableImplicitRollback))) {
      signaling = SignalingState.HAVE_REMOTE_OFFER;
    } else if (sdp.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER) {
      signaling = SignalingState.STABLE;
    } else {
      fail(sdpObserver, "remote " + sdp.type);
      return;
    }
    remote = sections(sdp.description);
    // An offered section without a local transceiver gets a receive-only one, as in Unified Plan.
    for (int i = transceivers.size(); offer && i < remote.size(); i++) {
      boolean video = remote.get(i).startsWith("m=video");
      transceivers.add(new RtpTransceiver(
          video ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
          RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null));
    }
    remoteSet = true;
    post(sdpObserver::onSetSuccess);
    check();
  }

  private void fail(SdpObserver sdpObserver, String what) {
    String error = "Failed to set " + what + " sdp: Called in wrong state: " + signaling;
    post(() -> sdpObserver.onSetFailure(error));
  }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (!remoteSet) return false;
    // The candidate's text is never read, so any one lets the connection complete.
    remoteCandidate = true;
    check();
    return true;
  }

  /** Connects once both descriptions and a remote candidate are in; reports tracks the other side sends. */
  private void check() {
    if (state == PeerConnectionState.NEW && localSet && remoteSet && remoteCandidate) {
      state = PeerConnectionState.CONNECTING;
      post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTING));
      post(() -> {
        synchronized (this) {
          state = PeerConnectionState.CONNECTED;
          audioTick = SystemClock.elapsedRealtime();
        }
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        reportTracks();
      });
    } else if (state == PeerConnectionState.CONNECTED) {
      post(this::reportTracks);
    }
  }

  /**
   * The library calls onTrack while applying the remote description; here it waits for CONNECTED
   * and repeats the check after each later description or candidate.
   */
  private void reportTracks() {
    List<RtpTransceiver> sent = new ArrayList<>();
    synchronized (this) {
      for (int i = 0; i < remote.size() && i < transceivers.size(); i++) {
        String dir = direction(remote.get(i));
        if (dir.equals("sendrecv") || dir.equals("sendonly")) {
          if (tracksReported.add(i)) sent.add(transceivers.get(i));
        } else {
          tracksReported.remove(i);
        }
      }
    }
    for (RtpTransceiver t : sent) observer.onTrack(t);
  }

  public synchronized SignalingState signalingState() {
    return signaling;
  }

  public PeerConnectionState connectionState() {
    return state;
  }

  public synchronized void getStats(RTCStatsCollectorCallback callback) {
    long now = SystemClock.elapsedRealtime();
    RtpTransceiver audio = null;
    for (RtpTransceiver t : transceivers) {
      if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && t.getSender().track() != null) {
        audio = t;
        break;
      }
    }
    if (state == PeerConnectionState.CONNECTED) {
      if (audio != null && audio.sends() && audio.getSender().track().enabled()) audioMs += now - audioTick;
      audioTick = now;
    }
    // Only these two entries exist, where the library also reports transport, codec and
    // candidate-pair stats; audioLevel stays 0.0, and one 80-byte packet per 20 ms means 1 s of
    // enabled sending gives packetsSent 50 and bytesSent 4000.
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    if (audio != null) {
      Map<String, Object> source = new HashMap<>();
      source.put("kind", "audio");
      source.put("trackIdentifier", audio.getSender().track().id());
      source.put("audioLevel", 0.0);
      stats.put("SA1", new RTCStats(now * 1000, "media-source", "SA1", source));
      if (state == PeerConnectionState.CONNECTED) {
        long packets = audioMs / 20;
        Map<String, Object> out = new HashMap<>();
        out.put("kind", "audio");
        out.put("mediaSourceId", "SA1");
        out.put("packetsSent", packets);
        out.put("bytesSent", BigInteger.valueOf(packets * 80));
        stats.put("OT01A1", new RTCStats(now * 1000, "outbound-rtp", "OT01A1", out));
      }
    }
    RTCStatsReport report = new RTCStatsReport(now * 1000, stats);
    post(() -> callback.onStatsDelivered(report));
  }

  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
      signaling = SignalingState.CLOSED;
      state = PeerConnectionState.CLOSED;
    }
    observer.onConnectionChange(PeerConnectionState.CLOSED);
  }

  public void dispose() {
    // Only closes, while the library's dispose also frees the native connection, after which it
    // can't be used.
    close();
  }

  /** The offer (one section per transceiver) or the answer (one per offered section), as SDP text. */
  private String write(boolean offer) {
    int n = offer ? transceivers.size() : remote.size();
    // The library's SDP also carries ICE credentials and a DTLS fingerprint, which these sections
    // lack.
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    for (int i = 0; i < n; i++) bundle.append(' ').append(i);
    if (n > 0) sdp.append(bundle).append("\r\n");
    for (int i = 0; i < n; i++) {
      RtpTransceiver t = transceivers.get(i);
      boolean send = t.sends();
      boolean recv = t.receives();
      String offered = offer ? null : remote.get(i);
      if (offered != null) {
        String dir = direction(offered);
        send &= dir.equals("sendrecv") || dir.equals("recvonly");
        recv &= dir.equals("sendrecv") || dir.equals("sendonly");
      }
      List<String> pts = new ArrayList<>();
      StringBuilder maps = new StringBuilder();
      boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      if (video) {
        VideoCodecInfo[] codecs = factory.videoCodecs(offer);
        for (int k = 0; k < codecs.length; k++) {
          // Offers number codecs 96 upward with none of the RTX, RED or FEC entries the library
          // adds; an answer reuses the offer's number for each codec it names and drops the rest,
          // so an offer mapping only 100 to VP8 gives a section listing 100 alone.
          String pt = offer ? String.valueOf(96 + k) : payloadType(offered, codecs[k].name);
          if (pt == null) continue;
          pts.add(pt);
          maps.append("a=rtpmap:").append(pt).append(' ').append(codecs[k].name).append("/90000\r\n");
          if (codecs[k].params != null && !codecs[k].params.isEmpty()) {
            StringBuilder p = new StringBuilder();
            for (Map.Entry<String, String> e : new TreeMap<>(codecs[k].params).entrySet()) {
              p.append(p.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
            }
            maps.append("a=fmtp:").append(pt).append(' ').append(p).append("\r\n");
          }
        }
      } else {
        // Audio is always Opus alone on 111, where the library offers several audio codecs.
        pts.add("111");
        maps.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
      }
      sdp.append("m=").append(video ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF ").append(String.join(" ", pts))
          .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=")
          .append(send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")).append("\r\n")
          .append(maps);
    }
    return sdp.toString();
  }

  private static List<String> sections(String sdp) {
    List<String> out = new ArrayList<>(Arrays.asList(("\r\n" + sdp).split("\r\nm=")));
    out.remove(0);
    out.replaceAll(s -> "m=" + s);
    return out;
  }

  private static String direction(String section) {
    for (String d : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
      if (section.contains("\r\na=" + d + "\r\n") || section.endsWith("\r\na=" + d)) return d;
    }
    return "sendrecv";
  }

  private static String payloadType(String section, String codec) {
    for (String line : section.split("\r\n")) {
      if (line.startsWith("a=rtpmap:") && line.toUpperCase().contains(" " + codec.toUpperCase() + "/")) {
        return line.substring(9, line.indexOf(' '));
      }
    }
    return null;
  }
}
