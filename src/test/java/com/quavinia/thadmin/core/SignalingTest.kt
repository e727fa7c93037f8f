package com.quavinia.thadmin.core

import com.quavinia.thadmin.Party
import com.quavinia.thadmin.Phone
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    @After fun bye() = Phone.hangUp()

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
        Phone.idle(14_900)
        assertEquals(2, got.size)
        Phone.idle(200)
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
