/*
 * After the remote description is applied, it marks the peer's remote side as set and flushes its
 * buffered candidates.
 */
package com.quavinia.thadmin.core

/** 远端描述设置成功后冲刷队列里缓冲的 candidate。 */
internal class HandleSignalSdpObserver(
    private val peer: RtcClient.Peer,
    private val client: RtcClient,
) : RtcClient.SdpAdapter() {
    override fun onSetSuccess() {
        peer.remoteSet = true
        client.flushCandidates(peer)
    }
}
