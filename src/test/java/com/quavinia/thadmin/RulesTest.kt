/*
 * Tests the app's pure rules and stored state: ChatPolicy's media typing, size limits, text and id
 * checks, sample size and clamp; Prefs across logout; the crash and caught-error files; and the
 * codes and messages Api and ChatTransfer give on refusal. Only apiRefusals needs the server,
 * which Phone.server starts before the first request; the other tests use only the Robolectric
 * application.
 */
package com.quavinia.thadmin

import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.ApiException
import com.quavinia.thadmin.core.ChatPolicy
import com.quavinia.thadmin.core.ChatTransfer
import com.quavinia.thadmin.core.CrashHandler
import com.quavinia.thadmin.core.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = Phone.app

    @Test fun chatPolicy() {
        // Uppercase IMAGE/PNG still counts as image, while a type with parameters, image/bmp and
        // null all give the empty string.
        assertEquals(listOf("image", "image", "video", "", "", ""),
            listOf("IMAGE/PNG", "image/gif", "video/webm", "image/jpeg; q=1", "image/bmp", null).map { ChatPolicy.mediaType(it) })
        assertEquals(listOf(10L shl 20, 50L shl 20, 50L shl 20, 50L shl 20),
            listOf("image", "video", "", null).map { ChatPolicy.maxBytes(it) })
        assertTrue(ChatPolicy.validText(" " + "字".repeat(500) + " "))
        assertEquals(listOf(false, false, false), listOf("字".repeat(501), " \n ", null).map { ChatPolicy.validText(it) })
        // Worked cases: 5000 by 3000 gives 4, 2048 square gives 1, non-positive sizes give 1, and
        // 4097 by 10 gives 2, so one long side alone raises the factor.
        assertEquals(listOf(4, 1, 1, 2), listOf(5000 to 3000, 2048 to 2048, 0 to -5, 4097 to 10)
            .map { ChatPolicy.imageSampleSize(it.first, it.second) })
        assertEquals(listOf(true, false, false, false), listOf("a0".repeat(24), "A0".repeat(24), "a0".repeat(24) + "a", null)
            .map { ChatPolicy.validAttachmentId(it) })
        // Arguments are value, lower, upper: the first case has its lower bound above its upper
        // one and yields 2; the rest raise -1 to 0, keep 0.5 and lower 3 to 1.
        assertEquals(listOf(2f, 0f, 0.5f, 1f), listOf(floatArrayOf(5f, 2f, 1f), floatArrayOf(-1f, 0f, 1f),
            floatArrayOf(0.5f, 0f, 1f), floatArrayOf(3f, 0f, 1f)).map { ChatPolicy.clamp(it[0], it[1], it[2]) })
    }

    @Test fun prefs() {
        val device = Prefs.deviceId(app)
        val client = Prefs.clientId(app)
        assertTrue(device.matches(Regex("[0-9a-f]{32}")) && device != client)
        Prefs.save(app, "tk", JSONObject().put("name", "王丽").put("virtualCam", true))
        assertEquals("王丽", Prefs.user(app)!!.name)
        assertTrue(Prefs.user(app)!!.virtualCam)
        // logout keeps the device and client ids
        Prefs.clear(app)
        assertNull(Prefs.token(app)); assertNull(Prefs.user(app))
        assertEquals(device to client, Prefs.deviceId(app) to Prefs.clientId(app))
        // malformed user JSON gives no user
        app.getSharedPreferences("th_admin", 0).edit().putString("user", "{\"name\":").commit()
        // Truncated JSON stored under the user key must make Prefs.user return null rather than
        // throw.
        assertNull(Prefs.user(app))
    }

    @Test fun crashAndNoteFiles() {
        val crash = File(app.filesDir, "last_crash.txt")
        // Calls the installed default handler directly with a named thread and a 20,000-character
        // message; runCatching absorbs a rethrow from any chained handler.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("io-7"), Error("x".repeat(20_000))) }
        val text = crash.readText()
        assertEquals(12_000, text.length)
        assertTrue(text, text.contains("线程：io-7\n进程：后台线程\n\njava.lang.Error: xxx"))
        // a caught error goes to its own file and leaves the crash record alone
        CrashHandler.note("chat", RuntimeException("上传失败"))
        val note = File(app.filesDir, "last_error.txt").readText()
        assertTrue(note, note.contains("位置：chat") && note.contains("RuntimeException: 上传失败"))
        assertEquals(text, CrashHandler.last())
        crash.writeText(" \n")
        assertNull(CrashHandler.last())
    }

    @Test fun apiRefusals() {
        Phone.server()
        // Casting the failure to ApiException means a call that succeeds, or fails with any other
        // type, makes the test fail instead of returning a pair.
        fun refused(block: suspend () -> Unit) =
            (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).let { it.code to it.message }
        assertEquals("BAD_LOGIN" to "账号或密码错误", refused { Api.login("alice", "nope", "d1", "m") })
        assertEquals("BAD_TOKEN" to "登录已失效，请重新登录", refused { Api.list("upcoming", "nope") })
        // a request that cannot go out gives the network message
        assertEquals("NETWORK" to "网络连接失败，请检查网络后重试", refused { Api.list("upcoming", "a\nb") })

        // type and size refusals are J20's (ChatTest); here the server's membership check
        assertEquals("NOT_MEMBER" to "未在会议中，无法上传附件",
            refused { ChatTransfer.upload(app, Phone.picked("image/png", ByteArray(3)), "nobody", "c1") })
        // A path-like id is refused as BAD_ID, while a well-formed id the server lacks gives
        // NO_FILE and leaves no file of that name in the cache directory.
        fun download(id: String) = refused { ChatTransfer.download(JSONObject().put("id", id), "nobody", "c1", app.cacheDir) }
        assertEquals("BAD_ID", download("../secret").first)
        assertEquals("NO_FILE", download("a0".repeat(24)).first)
        assertFalse(File(app.cacheDir, "a0".repeat(24)).exists())
    }
}
