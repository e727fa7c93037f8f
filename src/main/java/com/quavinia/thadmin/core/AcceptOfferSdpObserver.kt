/*
 * Answers a remote offer. Once the offer is set as the remote description, it marks the peer's
 * remote side as set, flushes queued candidates, creates an answer, sets it locally and then sends
 * it through the listener. Each step runs inside the previous step's success callback, so the
 * answer is sent only after both descriptions are set.
 */
package com.quavinia.thadmin.core

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** 收到 offer：setRemote(offer) 后建 answer 并回 answer。 */
internal class AcceptOfferSdpObserver(
    private val peer: RtcClient.Peer,
    private val client: RtcClient,
    private val pc: PeerConnection,
) : RtcClient.SdpAdapter() {
    override fun onSetSuccess() {
        peer.remoteSet = true
        client.flushCandidates(peer)
        pc.createAnswer(object : RtcClient.SdpAdapter() {
            override fun onCreateSuccess(answer: SessionDescription?) {
                if (answer == null) return
                pc.setLocalDescription(object : RtcClient.SdpAdapter() {
                    override fun onSetSuccess() {
                        client.listener.onSignal(peer.id, "answer", answer.description)
                        // 有本地视频轨时，延迟重协商以附加该轨。
                        if (client.videoTrack != null) {
                            // The renegotiation is posted 1200 ms later on the main handler, so it
                            // starts after the answer has gone out rather than inside this
                            // callback.
                            client.main.postDelayed({ client.renegotiate(peer, attach = true) }, 1200)
                        }
                    }
                }, answer)
            }
        }, MediaConstraints())
    }
}
