package com.quavinia.thadmin

import com.quavinia.thadmin.core.Signaling
import java.util.UUID
import org.json.JSONObject

/**
 * A second party on the app's own Signaling (host, waiter, the same account elsewhere, the other side of a call);
 * records what the server sends. Phone.hangUp disconnects it.
 */
class Party(token: String?, clientId: String = UUID.randomUUID().toString()) : Signaling.Listener {
    val sig = Signaling(token, clientId, this).also { s -> Phone.opened += { s.disconnect() } }
    var connected = false
    var waiting: List<JSONObject> = emptyList()
    var count = -1
    var locked = false
    var verdict: JSONObject? = null
    /** "left:reason" and "media:audio/video", as they arrive. */
    val events = ArrayList<String>()

    fun connect() = apply { sig.connect(); check(Phone.until { connected }) }
    fun join(no: String, name: String, pw: String = ""): Signaling.JoinResult {
        var r: Signaling.JoinResult? = null
        sig.join(no, name, pw) { r = it }
        check(Phone.until { r != null }); return r!!
    }
    fun media() = events.filter { it.startsWith("media:") }

    override fun onConnected() { connected = true }
    override fun onDisconnected(reason: String) { connected = false }
    override fun onConnectError(message: String) {}
    override fun onPeerJoined(peerId: String, name: String, region: String, device: String) {}
    override fun onPeerLeft(peerId: String, reason: String) { events += "left:$reason" }
    override fun onSignal(from: String, data: JSONObject) {}
    override fun onPeerMedia(peerId: String, audio: Boolean, video: Boolean) { events += "media:$audio/$video" }
    override fun onMeetingEnded(by: String) {}
    override fun onSessionReplaced() {}
    override fun onKicked() {}
    override fun onWaitList(list: List<JSONObject>, count: Int, locked: Boolean) { waiting = list; this.count = count; this.locked = locked }
    override fun onWaitResult(payload: JSONObject) { verdict = payload }

    companion object {
        /** Runs a host action and returns its ack. */
        fun ack(action: ((JSONObject) -> Unit) -> Unit): JSONObject {
            var r: JSONObject? = null
            action { r = it }
            check(Phone.until { r != null }); return r!!
        }
    }
}
