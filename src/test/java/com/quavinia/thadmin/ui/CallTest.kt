/*
 * Runs whole calls under Robolectric against the test server started through Phone. The tests
 * cover two app instances in one meeting, the call controls, microphone health and diagnostics,
 * screen sharing, reconnecting, the draggable self preview, a file-backed virtual camera and the
 * call notification. A Party joins as the remote member over Signaling directly, so the tests can
 * act from the far side and read what it receives. Phone.until waits for a condition and returns
 * whether it held, and idle advances the queued work.
 */
package com.quavinia.thadmin.ui

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.quavinia.thadmin.Phone
import com.quavinia.thadmin.Phone.idle
import com.quavinia.thadmin.Phone.rtc
import com.quavinia.thadmin.Phone.text
import com.quavinia.thadmin.Party
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.CallService
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.core.Signaling
import com.quavinia.thadmin.core.UriVideoCapturer
import io.socket.client.Socket
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordErrorCallback

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app get() = Phone.app

    /** A meeting hosted by alice; the login is cleared afterwards so the next call joins as a guest. */
    private fun meeting(keepLogin: Boolean = false): Pair<String, String> {
        Phone.server(); Phone.grant()
        val token = Phone.staff("alice", "alice123")
        val no = Phone.meeting(token)
        if (!keepLogin) Prefs.clear(app)
        return no to token
    }

    @After fun close() = Phone.hangUp()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Reads, through Robolectric's shadow, the resource id the shown drawable was created from, to
     * tell which icon is displayed.
     */
    private fun icon(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    // J10
    @Test fun callWithOthers() {
        // The first call joins while the staff login is still saved; only after it is open is the
        // login cleared, so the second call joins as a guest.
        val (no, _) = meeting(keepLogin = true)
        val host = Phone.call(no, "王丽").get()
        Prefs.clear(app)
        val guest = Phone.call(no, "小张").get()
        assertTrue(Phone.until { "小张 进入了通话" in Phone.toasts() })
        // offer, answer and candidates went through the server: both connections come up
        assertTrue(Phone.until { text(host, R.id.hudQuality) == "已连接" && text(guest, R.id.hudQuality) == "已连接" })
        assertEquals(no, text(host, R.id.hudNo))
        // The call timer shows mm:ss.
        assertTrue(text(guest, R.id.hudTimer).matches(Regex("\\d\\d:\\d\\d")))
        // voice only: both see the tile grid with two tiles
        for (a in listOf(host, guest)) {
            assertTrue(shown(a, R.id.stageGrid))
            assertEquals(2, a.findViewById<ViewGroup>(R.id.stageGrid).childCount)
        }
        assertTrue(Phone.texts(host.findViewById(R.id.stageGrid)).containsAll(listOf("王丽（你）", "小张")))
        // the guest's camera puts it full screen on the host's stage
        click(guest, R.id.btnCam)
        // Turning on the guest's camera switches the host from the grid to the full-screen remote
        // view.
        assertTrue(Phone.until { shown(host, R.id.remoteView) && !shown(host, R.id.stageGrid) })
        // the guest goes back: the host is alone again
        guest.onBackPressed()
        assertTrue(Phone.until { guest.isFinishing && shown(host, R.id.emptyState) })
        assertEquals("已进入会议", text(host, R.id.emptyTitle))
        assertFalse(shown(host, R.id.stageGrid))
    }

    // J11
    @Test fun callControls() {
        val (no, token) = meeting()
        // Each entry in party.media() reads media:<mic>/<camera>, as the toggles below show, so
        // every change can be checked from the far side.
        val party = Party(token).connect().also { check(it.join(no, "对方").ok) }
        val c = Phone.call(no, "小张")
        val a = c.get()
        click(a, R.id.btnMic)
        assertEquals("已静音" to R.drawable.ic_mic_off, text(a, R.id.lbMic) to icon(a, R.id.icMic))
        // lastOrNull is used because the list can still be empty before the first update arrives.
        assertTrue(Phone.until { party.media().lastOrNull() == "media:false/false" })
        click(a, R.id.btnCam)
        assertEquals("摄像头" to R.drawable.ic_video, text(a, R.id.lbCam) to icon(a, R.id.icCam))
        assertTrue(Phone.until { party.media().last() == "media:false/true" })
        assertTrue(a.findViewById<View>(R.id.btnFlip).isEnabled)
        click(a, R.id.btnFlip); idle()
        // front is a private flag in RtcClient; after one flip it is expected to be true.
        assertTrue(getField<Boolean>(rtc(a), "front"))
        click(a, R.id.btnSpeaker)
        assertEquals("听筒", text(a, R.id.lbSpeaker))
        assertFalse((a.getSystemService(AudioManager::class.java)).isSpeakerphoneOn)
        click(a, R.id.btnInvite)
        // The invite dialog must contain the meeting number; it is dismissed so that later dialog
        // lookups do not find it.
        assertTrue(no in Phone.texts(Phone.dialogs().last().window!!.decorView))
        Phone.dialogs().last().dismiss()
        // Only the mute and earpiece toggles show toasts; the camera and flip toggles show none.
        assertEquals(listOf("已静音，对方听不到你", "已切换到听筒"), Phone.toasts())
        // background: the camera closes; back: it reopens, and the party hears both
        c.pause()
        assertEquals("已关镜头", text(a, R.id.lbCam))
        assertTrue(Phone.until { party.media().last() == "media:false/false" })
        c.resume()
        assertEquals("摄像头", text(a, R.id.lbCam))
        assertTrue(Phone.until { party.media().last() == "media:false/true" })
        click(a, R.id.btnLeave)
        // The party records the leave with reason leave in events, and the activity finishes.
        assertTrue(Phone.until { "left:leave" in party.events && a.isFinishing })
    }

    // J12
    @Test fun micHealthAndDiagnostics() {
        // Diagnostics are read as JSON lines from TH_DIAG_LOG, or else from th-diag.log in TMPDIR
        // or /tmp. The line count taken first makes the test read only lines written during this
        // run.
        val log = File(System.getenv("TH_DIAG_LOG") ?: File(System.getenv("TMPDIR") ?: "/tmp", "th-diag.log").path)
        val from = if (log.exists()) log.readLines().size else 0
        val (no, _) = meeting(keepLogin = true)
        val host = Phone.call(no, "王丽").get()
        Prefs.clear(app)
        Phone.call(no, "小张")
        assertTrue(Phone.until { text(host, R.id.hudQuality) == "已连接" })
        val line = Regex("音频已发送 · 已发 (\\d+) KB")
        // Parses the KB count from the host's hint; returns -1 while the hint is not yet in the
        // sent-audio form.
        fun kb() = line.find(text(host, R.id.micHint))?.groupValues?.get(1)?.toInt() ?: -1
        assertTrue(Phone.until { kb() >= 0 })
        val kb = kb()
        idle(1200)
        // After 1.2 s of idle time the sent total must have grown, so the count updates while the
        // call runs.
        assertTrue(kb() > kb)
        click(host, R.id.btnMic); idle(1200)
        assertEquals("已静音", text(host, R.id.micHint))
        // about every 12 s the audio state goes to the server's diagnostics
        idle(13_000)
        getField<AudioRecordErrorCallback>(rtc(host), "micErrors").onWebRtcAudioRecordError("设备忙")
        idle()
        assertEquals("麦克风故障 · 采集出错 设备忙", text(host, R.id.micHint))
        // Parses only the lines appended after from, one JSON object per line.
        fun diag() = log.readLines().drop(from).map { JSONObject(it) }
        assertTrue(Phone.until { diag().map { it.getString("kind") }.containsAll(listOf("android-audio", "android-mic-error")) })
        val err = diag().first { it.getString("kind") == "android-mic-error" }.getJSONObject("data")
        assertEquals("采集出错 设备忙" to no, err.getString("msg") to err.getString("meeting"))
        // peers is 1 because the host's only peer is the guest.
        assertEquals(1, diag().first { it.getString("kind") == "android-audio" }.getJSONObject("data").getInt("peers"))
    }

    /** Taps the screen button, allows the projection and lets the service the app started run. */
    private fun share(a: CallActivity) {
        click(a, R.id.btnScreen)
        // Answers the projection request with RESULT_OK, as if the user allowed it.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // Drains the started services until one carries the projection extra, which skips the
        // plain start of CallService made when the call opened; if there is none, first() throws
        // NoSuchElementException.
        val i = generateSequence { shadowOf(app).nextStartedService }.first { it.getBooleanExtra("projection", false) }
        // The service is built and given its start command here, so its projection handling runs
        // inside the test.
        Robolectric.buildService(CallService::class.java, i).create().startCommand(0, 1)
        idle()
    }

    // J13
    @Test fun screenSharing() {
        val (no, token) = meeting()
        val host = Party(token).connect().also { check(it.join(no, "对方").ok) }
        val a = Phone.call(no, "小张").get()
        var acks = 0
        // someone else shares already
        host.sig.mediaState(true, false, true)
        host.sig.setLock(false) { acks++ }
        assertTrue(Phone.until { acks == 1 })
        share(a)
        // While another member shares, the app's attempt ends with screenOn false.
        assertTrue(Phone.until { !rtc(a).screenOn })
        // Clearing the party's share flag lets the second attempt succeed.
        host.sig.mediaState(true, false, false)
        host.sig.setLock(false) { acks++ }
        assertTrue(Phone.until { acks == 2 })
        share(a)
        assertTrue(rtc(a).screenOn)
        assertEquals("停止共享", text(a, R.id.lbScreen))
        // the host gets the shared video, and again with each 6 s heartbeat
        assertTrue(Phone.until { host.media().lastOrNull() == "media:true/true" })
        // The size n is taken only after this run, so any later growth comes after the 6 s idle
        // below.
        Phone.run(300)
        val n = host.media().size
        idle(6_000)
        assertTrue(Phone.until { host.media().size > n })
        // Stops the share by hand.
        click(a, R.id.btnScreen)
        // the system ends it
        share(a)
        // Ends the projection as the system would, which leaves screenOn false.
        ScreenCapturerAndroid.stopBySystem(); idle()
        assertFalse(rtc(a).screenOn)
        // the host locks the room: only the host may share
        host.sig.setLock(true) { acks++ }
        assertTrue(Phone.until { acks == 3 })
        share(a)
        assertTrue(Phone.until { !rtc(a).screenOn })
        assertEquals("共享屏幕", text(a, R.id.lbScreen))
        val t = Phone.toasts()
        // Worked count: four attempts each show the start toast, including the two refused ones.
        // The manual stop and the two refusals show the stop toast, which gives 3. The system's
        // end shows its own toast once.
        assertEquals(listOf(4, 3, 1), listOf("已开启屏幕共享，对方看到的是你的屏幕", "已停止屏幕共享", "投屏被系统停止，已切回摄像头")
            .map { m -> t.count { it == m } })
    }

    // J18
    @Test fun reconnect() {
        val (no, _) = meeting(keepLogin = true)
        val host = Phone.call(no, "王丽").get()
        Prefs.clear(app)
        val guest = Phone.call(no, "小张").get()
        assertTrue(Phone.until { text(guest, R.id.hudQuality) == "已连接" })
        // The guest's only peer connection is kept so the test can show that a new one replaces it
        // after reconnecting.
        val peer = rtc(guest).peers.values.single()
        val sig = getField<Signaling>(guest, "signaling")
        // the transport drops under the socket; the client reconnects by itself
        getField<io.socket.engineio.client.Socket>(getField<Socket>(sig, "socket").io(), "engine").close()
        assertTrue(Phone.until { shown(guest, R.id.banner) })
        assertTrue(Phone.until { !shown(guest, R.id.banner) && getField<Boolean>(guest, "joined") })
        // The join toast appears a second time because the guest rejoins the call.
        assertTrue(Phone.until { Phone.toasts().count { it == "小张 进入了通话" } == 2 })
        assertNotSame(peer, rtc(guest).peers.values.single())
        assertTrue(Phone.until { text(guest, R.id.hudQuality) == "已连接" })
        assertEquals(2, guest.findViewById<ViewGroup>(R.id.stageGrid).childCount)
        assertTrue(shown(host, R.id.stageGrid))
    }

    /**
     * Builds a MotionEvent stamped with the current uptime and no meta state, and dispatches it
     * straight to the view.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    // J21
    @Test fun selfPreview() {
        val (no, _) = meeting()
        val a = Phone.call(no, "小张").get()
        click(a, R.id.btnCam); idle()
        val box = a.findViewById<View>(R.id.selfBox)
        val root = box.parent as View
        // m is 8 dp in pixels; the box must keep this gap from the side edges, the HUD's bottom
        // and the controls' top.
        val m = 8 * a.resources.displayMetrics.density
        // long press, then drag far up-left and far down-right: it stays inside the safe area
        touch(box, MotionEvent.ACTION_DOWN, 10f, 10f); idle(600)
        // A move far up-left clamps to x = m and y = hud.bottom + m.
        touch(box, MotionEvent.ACTION_MOVE, -5000f, -5000f)
        assertEquals(m, box.x)
        assertEquals(a.findViewById<View>(R.id.hud).bottom + m, box.y)
        touch(box, MotionEvent.ACTION_MOVE, 5000f, 5000f)
        touch(box, MotionEvent.ACTION_UP, 5000f, 5000f)
        // Far down-right clamps to x = root.width - box.width - m and y = controls.top - m -
        // box.height.
        assertEquals(root.width - box.width - m, box.x)
        assertEquals(a.findViewById<View>(R.id.controls).top - m - box.height, box.y)
        val (x, y) = box.x to box.y
        // × hides it but the camera stays on
        Phone.find(box, "×").performClick()
        assertEquals(0f, box.alpha)
        assertTrue(rtc(a).camOn)
        val restore = Phone.find(a.findViewById(R.id.hud), "显示小窗")
        assertTrue(restore.visibility == View.VISIBLE)
        restore.performClick(); idle()
        // Restoring brings the alpha back to 1 at the same position, so hiding changed only the
        // alpha.
        assertEquals(Triple(1f, x, y), Triple(box.alpha, box.x, box.y))
        assertFalse(restore.visibility == View.VISIBLE)
    }

    // J22
    @Test fun virtualCamera() {
        Phone.server(); Phone.grant()
        val no = Phone.meeting(Phone.staff("vcam", "vcam123"))
        // Sixteen bytes are enough, because ShadowMediaPlayer plays from the MediaInfo registered
        // for the file's data source.
        val file = File(app.filesDir, "vcam.mp4").apply { writeBytes(ByteArray(16)) }
        // Media lasting 60 000 ms that raises the error pair 1 and -1004 at 3 000 ms.
        val info = ShadowMediaPlayer.MediaInfo(60_000, 0)
        info.scheduleErrorAtOffset(3_000, 1, -1004)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), info)
        // No login is cleared here, so the call runs under the vcam account, whose camera is
        // expected to be a UriVideoCapturer.
        val a = Phone.call(no, "演示号").get()
        click(a, R.id.btnCam); idle()
        assertTrue(getField<Any>(rtc(a), "capturer") is UriVideoCapturer)
        assertEquals("摄像头", text(a, R.id.lbCam))
        assertFalse(a.findViewById<View>(R.id.btnFlip).isEnabled)
        // 3.5 s runs past the scheduled error at 3 s; the toast carries both codes, and the camera
        // turns off.
        idle(3_500)
        assertEquals("虚拟画面播放失败：视频无法播放（1/-1004）", Phone.toasts().last())
        assertFalse(rtc(a).camOn)
        assertEquals("已关镜头", text(a, R.id.lbCam))
    }

    // J23
    @Test fun callNotification() {
        val (no, _) = meeting()
        val c = Phone.call(no, "小张")
        val i = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, i.component!!.className)
        // The service is built by hand so that its foreground notification can be read.
        val s = Robolectric.buildService(CallService::class.java, i).create().startCommand(0, 1)
        val n = shadowOf(s.get()).lastForegroundNotification
        assertEquals("通话进行中" to "会议号 $no",
            n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        click(c.get(), R.id.btnLeave)
        assertTrue(Phone.until { c.get().isFinishing })
        // Running the controller through pause, stop and destroy lets the activity's teardown stop
        // the service.
        c.pause().stop().destroy()
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service must also remove its foreground state.
        s.destroy()
        assertTrue(shadowOf(s.get()).isForegroundStopped)
    }
}
