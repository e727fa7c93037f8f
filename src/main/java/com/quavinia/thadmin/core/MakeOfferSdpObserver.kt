/*
 * Drives an outgoing offer. The created SDP is rewritten by pinBitrate, set as the local
 * description, and only then sent as an offer through the listener.
 */
package com.quavinia.thadmin.core

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** 我方发起 offer：创建后改写（码率钳制）、setLocal、回 offer。 */
internal class MakeOfferSdpObserver(
    private val peer: RtcClient.Peer,
    private val client: RtcClient,
    private val pc: PeerConnection,
) : RtcClient.SdpAdapter() {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // makingOffer is cleared on every exit path: null SDP, create failure, set failure and
        // success. A failed attempt therefore never leaves the flag set.
        if (sdp == null) {
            peer.makingOffer = false
            return
        }
        val munged = SessionDescription(sdp.type, client.pinBitrate(sdp.description))
        pc.setLocalDescription(object : RtcClient.SdpAdapter() {
            override fun onSetSuccess() {
                peer.makingOffer = false
                // The rewritten text is what gets sent, so the remote side receives the same SDP
                // that was set locally.
                client.listener.onSignal(peer.id, "offer", munged.description)
            }
            override fun onSetFailure(error: String?) {
                peer.makingOffer = false
            }
        }, munged)
    }
    override fun onCreateFailure(error: String?) {
        peer.makingOffer = false
    }
}
