/*
 * Checks call-screen rules under Robolectric: how RtcClient rewrites the SDP of its offer, how the
 * stage grid splits 2 to 10 tiles into rows, and how the microphone hint and dot are graded from
 * audio probes. The two UI tests start from joined(), which starts the test server through Phone,
 * creates a meeting for a staff login and opens CallActivity as a guest. The @After hook hangs up,
 * so each test begins with no call open.
 */
package com.quavinia.thadmin.ui

import android.Manifest
import android.view.View
import android.widget.FrameLayout
import com.quavinia.thadmin.Phone
import com.quavinia.thadmin.Phone.idle
import com.quavinia.thadmin.Phone.rtc
import com.quavinia.thadmin.Phone.text
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.core.RtcClient
import com.quavinia.thadmin.core.Signaling
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordErrorCallback

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    @After fun close() = Phone.hangUp()

    private fun joined(): CallActivity {
        Phone.server(); Phone.grant()
        val no = Phone.meeting(Phone.staff("alice", "alice123"))
        // Clearing the saved login after the meeting exists makes the call below join as a guest
        // instead of as the staff account.
        Prefs.clear(Phone.app)
        return Phone.call(no, "小张").get()
    }

    @Test fun offerSdpPutsH264FirstAndPinsBitrate() {
        val sent = HashMap<String, String>()
        // The listener keeps only the signalled SDP, keyed by its type, so the offer that
        // ensurePeer produces can be read back from sent.
        val rtc = RtcClient(Phone.app, object : RtcClient.Listener {
            override fun onPeerVideo(peerId: String, track: VideoTrack?) {}
            override fun onConnectionState(state: String) {}
            override fun onMicError(message: String) {}
            override fun onSignal(to: String, type: String, sdp: String) { sent[type] = sdp }
            override fun onCandidate(to: String, candidate: JSONObject) {}
            override fun onVcamError(message: String) {}
            override fun onScreenStoppedBySystem() {}
        })
        rtc.init()
        assertTrue(rtc.openCamera(true))
        // idle() runs the queued work so the offer reaches onSignal before sent is read.
        rtc.ensurePeer("p", true); idle()
        val lines = sent.getValue("offer").split("\r\n")
        // The fourth field of the m=video line is the first listed payload type, which is the
        // preferred codec; for "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" it is 96.
        val pt = lines.first { it.startsWith("m=video") }.split(" ")[3]
        assertEquals("a=rtpmap:$pt H264/90000", lines.first { it.startsWith("a=rtpmap:$pt ") })
        assertEquals("a=fmtp:$pt level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f;" +
            "x-google-min-bitrate=300;x-google-start-bitrate=800;x-google-max-bitrate=1500",
            lines.first { it.startsWith("a=fmtp:$pt ") })
        // The fmtp line of payload 111 must come out unchanged.
        assertTrue("a=fmtp:111 minptime=10;useinbandfec=1" in lines)
        // present numbers are replaced, other values and non-codec payloads are left alone
        val sdp = listOf("m=video 9 UDP/TLS/RTP/SAVPF 96 97 98", "a=rtpmap:96 VP8/90000", "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96", "a=rtpmap:98 AV1/90000", "a=fmtp:98 x-google-max-bitrate=4000;x-google-min-bitrate=low",
            "a=fmtp:96 ", "a=fmtp:111 minptime=10")
        // Traced: 96 is VP8 with an empty fmtp, so all three keys are appended in min, start, max
        // order. In 98, max 4000 becomes 1500 and the non-numeric min is kept, with min and start
        // appended after it. 97 is rtx, and 111 has no rtpmap in this m-line, so both stay as they
        // were.
        assertEquals(listOf("a=fmtp:97 apt=96",
            "a=fmtp:98 x-google-max-bitrate=1500;x-google-min-bitrate=low;x-google-min-bitrate=300;x-google-start-bitrate=800",
            "a=fmtp:96 x-google-min-bitrate=300;x-google-start-bitrate=800;x-google-max-bitrate=1500",
            "a=fmtp:111 minptime=10"),
            rtc.pinBitrate(sdp.joinToString("\r\n")).split("\r\n").filter { it.startsWith("a=fmtp") })
        rtc.dispose()
    }

    @Test fun gridRowsFor1To10Tiles() {
        val a = joined()
        val grid = a.findViewById<FrameLayout>(R.id.stageGrid)
        val peers = getField<Signaling.Listener>(a, "signalListener")
        // Tiles that share a top margin form one row, and sorting by margin lists the row sizes
        // from top to bottom.
        fun rows(): List<Int> = (0 until grid.childCount).map { (grid.getChildAt(it).layoutParams as FrameLayout.LayoutParams).topMargin }
            .groupingBy { it }.eachCount().toSortedMap().values.toList()
        // alone: no grid, the waiting empty state
        assertEquals(View.GONE, grid.visibility)
        assertEquals("已进入会议", text(a, R.id.emptyTitle))
        // plans[i] holds the expected row sizes once i + 2 tiles show, one per joined peer plus
        // this device; for example, 2 tiles sit one per row and 5 tiles give rows of 3 and 2.
        val plans = listOf(listOf(1, 1), listOf(3), listOf(3, 1), listOf(3, 2), listOf(3, 3), listOf(3, 2, 2),
            listOf(3, 3, 2), listOf(3, 3, 3), listOf(3, 3, 2, 2))
        for ((i, plan) in plans.withIndex()) {
            // idle() lets the grid lay out again before its rows are measured.
            peers.onPeerJoined("p$i", "成员$i", "", ""); idle()
            assertEquals(View.VISIBLE, grid.visibility)
            assertEquals("${i + 2} tiles", plan, rows())
        }
    }

    @Test fun micStateGrading() {
        val a = joined()
        getField<Signaling.Listener>(a, "signalListener").onPeerJoined("p", "对方", "", "")
        // A null level means no level was measured; it is passed as a false flag with 0.0.
        fun probe(track: Boolean = true, att: Boolean = true, out: Boolean = true, level: Double? = null,
                  bytes: Long = 0, packets: Long = 0) =
            RtcClient.AudioProbe(track, att, out, level != null, level ?: 0.0, bytes, packets)
        fun grade(p: RtcClient.AudioProbe): Pair<String, Int> {
            a.renderMicState(p)
            // Returns the hint text and the dot's tint after renderMicState, which are the two
            // outputs every case checks.
            return text(a, R.id.micHint) to a.findViewById<View>(R.id.micDot).backgroundTintList!!.defaultColor
        }
        val green = 0xFF22C55E.toInt(); val red = 0xFFEF4444.toInt(); val amber = 0xFFF59E0B.toInt()
        assertEquals("麦克风没起来" to red, grade(probe(track = false)))
        assertEquals("麦克风未接入通话" to red, grade(probe(att = false)))
        assertEquals("正在接入麦克风" to amber, grade(probe(out = false)))
        assertEquals("音频已发送 · 12 包" to green, grade(probe(packets = 12)))
        // With four quiet probes in a row, the hint is expected to change only on the fourth.
        assertEquals(listOf("等待声音", "等待声音", "等待声音", "麦克风没有声音"), (1..4).map { grade(probe(level = 0.001)).first })
        // 512_000 bytes is shown as 500 KB, which is 512_000 / 1024.
        assertEquals("麦克风正常 · 已发 500 KB" to green, grade(probe(level = 0.3, bytes = 512_000)))
        // 1_572_864 is 1.5 × 1024 × 1024, shown as 1.5 MB.
        assertEquals("音频已发送 · 已发 1.5 MB", grade(probe(bytes = 1_572_864, packets = 9)).first)
        // a counter that starts again adds on to the total
        assertEquals("等待声音 · 已发 1.5 MB", grade(probe(bytes = 100)).first)
        assertEquals("等待声音 · 已发 1.5 MB", grade(probe(bytes = 200)).first)
        a.findViewById<View>(R.id.btnMic).performClick()
        // While muted, the hint and the grey tint take precedence over the probe's values; the
        // second click unmutes.
        assertEquals("已静音" to 0xFF8894A6.toInt(), grade(probe()))
        a.findViewById<View>(R.id.btnMic).performClick()
        // With RECORD_AUDIO denied, the hint points to the mic button even though the probe
        // reports a live track.
        shadowOf(Phone.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("麦克风未授权 · 点麦克风按钮开启" to red, grade(probe()))
        Phone.grant()
        // Fires the record init error through the private micErrors callback, as a failing device
        // would.
        getField<AudioRecordErrorCallback>(rtc(a), "micErrors").onWebRtcAudioRecordInitError("")
        assertEquals("麦克风故障 · 初始化失败" to red, grade(probe(out = false)))
        // A healthy probe clears the error hint, and the earlier sent total is kept.
        assertEquals("等待声音 · 已发 1.5 MB", grade(probe()).first)
    }
}
