package com.quavinia.thadmin

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.core.RtcClient
import com.quavinia.thadmin.ui.CallActivity
import java.io.File
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The phone's part, for the tests and the start command: the stand-in server in stubs/server,
 * the runtime permissions a user allows, the main looper run against real time (the socket and
 * HTTP threads post to it), activities started the way the app starts them, and what the screen shows.
 */
object Phone {
    val port = System.getProperty("th.port", "39517").toInt()
    private var server: Process? = null

    /** Starts the stand-in server once per JVM unless one already listens on the port. */
    @Synchronized fun server() {
        if (server != null || listening()) return
        val dir = File(System.getProperty("th.serverDir", "stubs/server"))
        server = ProcessBuilder("node", "server.js", port.toString()).directory(dir)
            .redirectErrorStream(true).redirectOutput(File(System.getProperty("java.io.tmpdir"), "th-server.log"))
            .apply { environment()["TH_WAIT_MS"] = "6000" }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        repeat(100) { if (listening()) return; Thread.sleep(100) }
        error("stand-in server did not start")
    }

    private fun listening() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Lets the main looper run for [ms] of real time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        do { Thread.sleep(10); looper.idleFor(Duration.ofMillis(10)) } while (System.currentTimeMillis() < end)
    }

    /** Runs until [done] holds, at most [ms]; returns whether it held. */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) { if (System.currentTimeMillis() > end) return false; run(20) }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Signs a staff account in as LoginActivity does; returns the token. */
    fun staff(account: String, password: String): String {
        val (token, u) = runBlocking { Api.login(account, password, Prefs.deviceId(app), "test") }
        Prefs.save(app, token, JSONObject().put("id", u.id).put("account", u.account).put("name", u.name)
            .put("role", u.role).put("virtualCam", u.virtualCam))
        return token
    }

    /** A new instant meeting hosted by [token]'s account. */
    fun meeting(token: String): String = runBlocking { Api.createInstant("测试通话", token) }.no

    /** Opens the call screen as the join screen does and, if [wait], runs until the room has let it in. */
    fun call(no: String, name: String, wait: Boolean = true): ActivityController<CallActivity> {
        val c = Robolectric.buildActivity(CallActivity::class.java,
            Intent(app, CallActivity::class.java).putExtra("no", no).putExtra("name", name)).setup()
        opened += { if (!c.get().isDestroyed) c.pause().stop().destroy() }
        check(!wait || until { ReflectionHelpers.getField<Boolean>(c.get(), "joined") }) { "not joined: " + screen(c.get()) }
        return c
    }

    /** The call screens and parties a test opened, ended by [hangUp]. */
    val opened = ArrayList<() -> Unit>()

    /** Destroys every call screen and disconnects every party, so no socket of them posts into a later test. */
    fun hangUp() { opened.forEach { runCatching(it) }; opened.clear() }

    fun rtc(a: CallActivity): RtcClient = ReflectionHelpers.getField(a, "rtc")
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /** Runs the main looper [ms] ahead of real time. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the activity that [from] asked for last, as the system would; null when it asked for none. */
    fun <T : Activity> follow(from: Activity): T? = shadowOf(from).nextStartedActivity?.let { launch(it) }

    /** Every toast shown since the test began, oldest first. */
    fun toasts(): List<String> = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<String>(shadowOf(it), "text") }

    /** A file the user picks: a content Uri whose provider gives [mime] and whose stream gives [bytes]. */
    fun picked(mime: String, bytes: ByteArray): Uri {
        ShadowContentResolver.registerProviderInternal("pick", object : ContentProvider() {
            override fun getType(uri: Uri) = uri.getQueryParameter("t")
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        return Uri.parse("content://pick/f?t=$mime&n=${bytes.size}").also {
            shadowOf(app.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
        }
    }

    /** Visible texts of a view tree, in drawing order. */
    fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** A view and all below it, depth first. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The first view below [v] showing exactly [t]. */
    fun find(v: View, t: String) = views(v).first { it is TextView && it.text.toString() == t }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun screen(a: Activity): String = buildString {
        append("[${a.javaClass.simpleName}] ").append(texts(a.window.decorView).joinToString(" | "))
        for (d in dialogs()) {
            append("\n[dialog] ")
            append(texts(d.window!!.decorView).joinToString(" | "))
        }
    }
}
