package com.quavinia.thadmin.core

import android.app.Activity
import android.os.Looper
import com.quavinia.thadmin.Phone
import io.socket.client.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** A second party on the app's own Signaling (host, waiter, the same account elsewhere); records what the server sends. */
class Party(token: String?, clientId: String) : Signaling.Listener {
    val sig = Signaling(token, clientId, this).also { all += it }
    var connected = false
    var waiting: List<JSONObject> = emptyList()
    var count = -1
    var locked = false
    var verdict: JSONObject? = null

    fun connect() = apply { sig.connect(); check(Phone.until { connected }) }
    fun join(no: String, name: String, pw: String = ""): Signaling.JoinResult {
        var r: Signaling.JoinResult? = null
        sig.join(no, name, pw) { r = it }
        check(Phone.until { r != null }); return r!!
    }

    override fun onConnected() { connected = true }
    override fun onDisconnected(reason: String) { connected = false }
    override fun onConnectError(message: String) {}
    override fun onPeerJoined(peerId: String, name: String, region: String, device: String) {}
    override fun onPeerLeft(peerId: String, reason: String) {}
    override fun onSignal(from: String, data: JSONObject) {}
    override fun onPeerMedia(peerId: String, audio: Boolean, video: Boolean) {}
    override fun onMeetingEnded(by: String) {}
    override fun onSessionReplaced() {}
    override fun onKicked() {}
    override fun onWaitList(list: List<JSONObject>, count: Int, locked: Boolean) { waiting = list; this.count = count; this.locked = locked }
    override fun onWaitResult(payload: JSONObject) { verdict = payload }

    companion object {
        private val all = ArrayList<Signaling>()

        /** Runs a host action and returns its ack. */
        fun ack(action: ((JSONObject) -> Unit) -> Unit): JSONObject {
            var r: JSONObject? = null
            action { r = it }
            check(Phone.until { r != null }); return r!!
        }

        /** Disconnects every party and the calls' own signaling, so no socket thread posts into a later test. */
        fun hangUp(vararg calls: Activity) {
            all.forEach { it.disconnect() }; all.clear()
            calls.forEach { ReflectionHelpers.getField<Signaling?>(it, "signaling")?.disconnect() }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    @After fun bye() = Party.hangUp()

    @Test fun joinResults() {
        Phone.server()
        val got = ArrayList<Signaling.JoinResult>()
        val p = Party(null, "sig-test")
        // before connect: at once, no socket
        p.sig.join("8366315", "甲", "") { got += it }
        assertEquals(listOf("NO_SOCKET" to "连接未建立"), got.map { it.code to it.error })
        // the server's refusal with its code; the ack of an older join (ended meeting) is dropped
        p.connect()
        p.sig.join("5120488", "甲", "") { got += it }
        p.sig.join("0000000", "甲", "") { got += it }
        check(Phone.until { got.size == 2 })
        assertEquals(listOf("NOT_FOUND" to "会议号不存在"), got.drop(1).map { it.code to it.error })

        // no ack within 15 s: the server dropped this socket (the account signed in elsewhere), the emit waits unsent
        val token = { dev: String -> runBlocking { Api.login("bob", "bob123", dev, "test") }.first }
        val q = Party(token("sig-a"), "sig-test2").connect()
        token("sig-b")
        check(Phone.until { !q.connected })
        q.sig.join("8366315", "乙", "") { got += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900))
        assertEquals(2, got.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("TIMEOUT" to "入会超时，请重试", got.last().code to got.last().error)

        // wait:list: the count the server sends, else the number of object entries
        val alice = Phone.staff("alice", "alice123")
        val host = Party(alice, "sig-host").connect()
        val no = Phone.meeting(alice)
        host.join(no, "王丽")
        Party.ack { host.sig.setLock(true, it) }
        assertEquals("WAITING", Party(null, "sig-w").connect().join(no, "丙").code)
        check(Phone.until { host.count == 1 })
        assertEquals("丙" to true, host.waiting.single().optString("name") to host.locked)
        ReflectionHelpers.getField<Socket>(host.sig, "socket").listeners("wait:list")
            .forEach { it.call(JSONObject("{\"list\":[{\"waitId\":\"a\"},\"x\",{\"waitId\":\"b\"},7]}")) }
        check(Phone.until { host.count == 2 })
        assertEquals(listOf("a", "b"), host.waiting.map { it.optString("waitId") })
    }
}
