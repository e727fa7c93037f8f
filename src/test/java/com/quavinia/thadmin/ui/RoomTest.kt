/*
 * Covers how people get into and out of a meeting: the password prompt on join, the waiting room,
 * the host settings panel and the ways a call ends for others. The waiting-room test runs through
 * cancel, deny, timeout, admit and the meeting ending. The settings test covers the password, the
 * lock, admitting or denying waiting guests, removing a member and the host handover. hosted() has
 * a Party host the meeting over Signaling, while hostAndTwoGuests() opens three CallActivity
 * instances in one app. dialog() waits for the newest dialog containing a phrase, which lets each
 * retry loop find the fresh dialog.
 */
package com.quavinia.thadmin.ui

import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.quavinia.thadmin.Party
import com.quavinia.thadmin.Phone
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    @After fun bye() = Phone.hangUp()

    /** alice's new meeting, hosted by a party on Signaling; the saved login is cleared so the app joins as a guest. */
    private fun hosted(): Pair<String, Party> {
        Phone.server(); Phone.grant()
        val token = Phone.staff("alice", "alice123")
        val no = Phone.meeting(token)
        val host = Party(token, "host").connect()
        assertTrue(host.join(no, "王丽").ok)
        Prefs.clear(Phone.app)
        return no to host
    }

    /**
     * joined is a private flag in CallActivity, read by reflection.
     */
    private fun joined(a: CallActivity) = Phone.until { ReflectionHelpers.getField<Boolean>(a, "joined") }

    private fun Dialog.all() = Phone.views(window!!.decorView)
    private fun Dialog.text(t: String) = Phone.find(window!!.decorView, t)
    /**
     * Searches only the row's parent for the label, so the allow, deny or remove control of that
     * row is the one pressed.
     */
    private fun Dialog.button(row: String, label: String) = Phone.views(text(row).parent as View).first { it is TextView && it.text == label }
    private fun AlertDialog.click(which: Int) = getButton(which).performClick()

    /** The showing dialog with this text, waiting for it. */
    private fun dialog(t: String, ms: Long = 5000): AlertDialog {
        var d: Dialog? = null
        // The lambda stores the match in d as a side effect; on timeout, the message lists the
        // texts of every dialog.
        check(Phone.until(ms) { d = Phone.dialogs().lastOrNull { Phone.texts(it.window!!.decorView).any { s -> t in s } }; d != null }) {
            "no dialog: $t\n" + Phone.dialogs().joinToString("\n") { Phone.texts(it.window!!.decorView).toString() }
        }
        // The cast fails if the matching dialog is not an AlertDialog.
        return d as AlertDialog
    }

    // J14
    @Test fun passwordOnJoin() {
        val (no, host) = hosted()
        // Party.ack passes its callback to setPassword and returns the reply, whose ok flag
        // confirms the password.
        assertTrue(Party.ack { host.sig.setPassword("8899", it) }.optBoolean("ok"))
        // wait = false, because this join stops at the password prompt.
        val g = Phone.call(no, "小周", wait = false).get()
        // The first prompt asks for the password. After 1111 the next prompt reports a wrong
        // password, and 8899 then completes the join.
        for ((pw, msg) in listOf("1111" to "该会议需要入会密码", "8899" to "密码错误，请重新输入")) {
            val d = dialog(msg)
            assertTrue(Phone.texts(d.window!!.decorView).contains("需要入会密码"))
            (d.all().single { it is EditText } as EditText).setText(pw)
            d.click(BUTTON_POSITIVE)
        }
        assertTrue(joined(g))
    }

    // J15
    @Test fun waitingRoom() {
        val (no, host) = hosted()
        Party.ack { host.sig.setLock(true, it) }
        // cancel leaves the queue
        val g1 = Phone.call(no, "小周", wait = false).get()
        // host.count must reach 1 so that the server has queued the guest before the cancel.
        val wait = dialog("已进入等待室"); check(Phone.until { host.count == 1 })
        wait.click(BUTTON_NEGATIVE)
        assertTrue(Phone.until { g1.isFinishing && host.count == 0 })
        // deny and timeout (6 s) show the failure dialog; retry asks again; the host's admit joins
        val g = Phone.call(no, "小周", wait = false).get()
        // The first pass denies through the party; the second does nothing and allows up to 10 s
        // for the 6 s timeout.
        for ((deny, title) in listOf(true to "主持人未允许进入", false to "等待已超时")) {
            dialog("已进入等待室"); check(Phone.until { host.count == 1 })
            // The waitId of the single waiting entry picks the guest to judge.
            if (deny) Party.ack { host.sig.judgeWaiting(host.waiting.single().optString("waitId"), false, it) }
            val d = dialog(title, 10_000)
            assertEquals("重新申请", d.getButton(BUTTON_POSITIVE).text.toString())
            d.click(BUTTON_POSITIVE)
        }
        dialog("已进入等待室"); check(Phone.until { host.count == 1 })
        Party.ack { host.sig.judgeWaiting(host.waiting.single().optString("waitId"), true, it) }
        assertTrue(joined(g))
        // Being admitted closes every dialog.
        assertTrue(Phone.dialogs().isEmpty())
        // the meeting ends while waiting
        Phone.call(no, "小李", wait = false)
        dialog("已进入等待室")
        // The hosting party leaves while the third guest is still waiting.
        host.sig.leave()
        assertEquals("重新申请", dialog("会议已结束").getButton(BUTTON_POSITIVE).text.toString())
    }

    /**
     * A data class so the tests can destructure it.
     */
    private data class Three(val token: String, val no: String, val h: CallActivity, val g1: CallActivity, val g2: CallActivity)

    /** alice hosts a new meeting; 小周 and 小李 join it as guests. */
    private fun hostAndTwoGuests(): Three {
        Phone.server(); Phone.grant()
        val token = Phone.staff("alice", "alice123")
        val no = Phone.meeting(token)
        val h = Phone.call(no, "王丽").get()
        Prefs.clear(Phone.app)
        return Three(token, no, h, Phone.call(no, "小周").get(), Phone.call(no, "小李").get())
    }

    // J16
    @Test fun hostSettings() {
        val (_, no, h, g1, g2) = hostAndTwoGuests()
        // Only the host sees the settings button.
        assertEquals(View.VISIBLE to View.GONE, h.findViewById<View>(R.id.btnSet).visibility to g2.findViewById<View>(R.id.btnSet).visibility)
        h.findViewById<View>(R.id.btnSet).performClick()
        val gate = dialog("会议设置")
        // password: 4–12 characters or empty
        val pw = gate.all().single { it is EditText } as EditText
        // Each triple is an input, its toast and the status line that follows: 3 characters is
        // refused and stays unset, 4 sets it, and empty removes it.
        for ((input, toast, state) in listOf(Triple("123", "会议密码需为 4-12 位", "未设置：拿到会议号就能进"),
            Triple("abcd", "会议密码已设置", "已设置：新进入要输入密码"), Triple("", "会议密码已取消", "未设置：拿到会议号就能进"))) {
            pw.setText(input); gate.text("保存").performClick()
            assertTrue(input, Phone.until { toast in Phone.toasts() && state in Phone.texts(gate.window!!.decorView) })
        }
        // lock: newcomers wait; the panel and the red dot follow the list; admit and deny
        (gate.all().single { it is SwitchCompat }).performClick()
        assertTrue(Phone.until { h.roomLocked })
        // Parties without a token join as guests; with the room locked, each join reply has the
        // code WAITING.
        val w1 = Party(null, "w1").connect(); val w2 = Party(null, "w2").connect()
        assertEquals(listOf("WAITING", "WAITING"), listOf(w1.join(no, "访客甲").code, w2.join(no, "访客乙").code))
        val dot = h.findViewById<View>(R.id.setDot)
        // Both the waiting count in the panel and the red dot on the settings button follow the
        // list.
        assertTrue(Phone.until { Phone.texts(gate.window!!.decorView).contains("2 人等待中") && dot.visibility == View.VISIBLE })
        gate.button("访客甲（访客）", "允许").performClick()
        assertTrue(Phone.until { w1.verdict?.optBoolean("ok") == true })
        gate.button("访客乙（访客）", "拒绝").performClick()
        // Once both guests are judged, the dot hides and the list shows its empty text.
        assertTrue(Phone.until { w2.verdict?.optBoolean("denied") == true && dot.visibility == View.GONE })
        assertTrue(Phone.texts(gate.window!!.decorView).contains("暂无"))
        // remove a member: the removed one's screen closes, the panel drops the row
        gate.button("小周", "移出").performClick()
        // Removal asks for confirmation first.
        dialog("把「小周」移出会议").click(BUTTON_POSITIVE)
        assertTrue(Phone.until { g1.isFinishing })
        assertTrue(Phone.until { "小周" !in Phone.texts(gate.window!!.decorView) })
        // the host's socket drops: the longest-present peer becomes host and gets the button
        ReflectionHelpers.getField<com.quavinia.thadmin.core.Signaling>(h, "signaling").disconnect()
        assertTrue(Phone.until { g2.findViewById<View>(R.id.btnSet).visibility == View.VISIBLE })
    }

    // J17
    @Test fun endedRemovedReplaced() {
        val (token, no, h, g1, g2) = hostAndTwoGuests()
        // the same account joins from elsewhere and becomes host; it removes one guest, then leaves, ending the call
        val other = Party(token, "elsewhere").connect()
        assertTrue(other.join(no, "王丽").ok)
        // g1's selfPeerId tells the server which peer to remove.
        other.sig.kick(ReflectionHelpers.getField<String>(g1, "selfPeerId"))
        assertTrue(Phone.until { g1.isFinishing })
        other.sig.leave()
        assertTrue(Phone.until { h.isFinishing && g2.isFinishing })
        // All three activities share one toast list, which must hold the replaced-login notice,
        // the removal notice and the announcement that the call ended.
        assertTrue(Phone.toasts().containsAll(listOf("你的账号在另一台设备上登录了，这里已断开", "你已被移出这场通话", "王丽 结束了这场通话")))
    }
}
