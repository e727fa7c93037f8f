/*
 * Bridges one peer connection's events to RtcClient. Local ICE candidates are turned into JSON and
 * passed to the listener, and remote video tracks are bound to the peer on the main handler.
 * Connection state changes are reported: CONNECTED triggers audio attachment, and FAILED schedules
 * a recovery. Work that reads or changes client.peers runs through client.main.post, so peer state
 * is touched on that handler's thread.
 */
package com.quavinia.thadmin.core

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * 每个 peer 的事件桥：ICE candidate 回灌信令；收到远端视频轨时绑到该 peer。
 */
internal class PeerObserver(
    private val client: RtcClient,
    private val peerId: String,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

    override fun onIceCandidate(c: IceCandidate?) {
        if (c == null) return
        // The keys match the standard ICE candidate init fields: candidate, sdpMid and
        // sdpMLineIndex.
        val cand = JSONObject().apply {
            put("candidate", c.sdp)
            put("sdpMid", c.sdpMid)
            put("sdpMLineIndex", c.sdpMLineIndex)
        }
        client.listener.onCandidate(peerId, cand)
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(channel: DataChannel?) {}

    // onTrack：远端视频轨到达 → 绑到该 peer 的播放器。
    override fun onTrack(transceiver: RtpTransceiver?) {
        val track = transceiver?.receiver?.track() ?: return
        // Audio and other non-video tracks are ignored here.
        if (track !is VideoTrack) return
        client.main.post {
            // The peer is looked up again inside the post because it may have been removed before
            // the handler runs.
            val p = client.peers[peerId] ?: return@post
            p.pc ?: return@post // pc 已关闭时丢弃晚到的轨
            p.remoteVideo = track
            p.videoOn = true
            // The view is refreshed only if one is already registered for this peer. runCatching
            // keeps a listener exception from escaping the handler.
            if (client.peerViews[peerId] != null) client.ensurePeerView(peerId)
            runCatching { client.listener.onPeerVideo(peerId, track) }
        }
    }

    override fun onRenegotiationNeeded() {}

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        // A null state is reported as "UNKNOWN".
        client.listener.onConnectionState(newState?.name ?: "UNKNOWN")
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
            client.main.post { client.ensureAudioAttached() }
        }
        // FAILED：5s 后尝试恢复该 peer。
        if (newState == PeerConnection.PeerConnectionState.FAILED) {
            client.main.postDelayed({ client.recoverPeer(peerId) }, 5000)
        }
    }
}
