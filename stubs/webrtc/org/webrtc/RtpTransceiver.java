// Stand-in for org.webrtc.RtpTransceiver (io.github.webrtc-sdk:android): kind, direction, sender and receiver of one media section.
package org.webrtc;

/**
 * setDirection always succeeds and never triggers onRenegotiationNeeded as the library's does;
 * sends and receives exist only here.
 */
public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  private volatile RtpTransceiverDirection direction;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, MediaStreamTrack track) {
    this.mediaType = mediaType;
    this.direction = direction;
    sender = new RtpSender(track);
    boolean video = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    String id = "remote-" + (video ? "video" : "audio") + "-" + System.identityHashCode(this);
    receiver = new RtpReceiver(video ? new VideoTrack(id) : new AudioTrack(id));
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    return true;
  }

  /** Whether this side sends: a sending direction and a track on the sender. */
  boolean sends() {
    return (direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY)
        && sender.track() != null;
  }

  boolean receives() {
    return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
  }
}
