/*
 * Drives the staff side of the app through its screens against the local server: login checks and
 * the redirect once a token is saved, the workbench's live and recent lists, starting an instant
 * call, joining by number, logout, and the crash and unfinished-call notices at start. Each test
 * saves a login through Phone.staff, launches from the launcher intent as the system would, and
 * follows the next started activity to reach the screen under test. Call-screen intents are only
 * inspected for their extras.
 */
package com.quavinia.thadmin

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.CallGuard
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.ui.CallActivity
import com.quavinia.thadmin.ui.JoinActivity
import com.quavinia.thadmin.ui.LoginActivity
import com.quavinia.thadmin.ui.WorkActivity
import io.socket.client.IO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {
    private val app get() = Phone.app
    /**
     * Without a saved token this intent opens the join screen; with one, that screen hands off to
     * the workbench, which work() follows.
     */
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** A saved staff login, as LoginActivity leaves it; returns the token. */
    private fun staff(account: String): String { Phone.server(); return Phone.staff(account, account + "123") }

    /** The app started from its launcher with a saved login: the workbench. */
    private fun work(): WorkActivity = Phone.follow(Phone.launch<Activity>(launcher()))!!

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees only
     * activities started since the last read; null when none.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    private fun assertCall(i: Intent?, no: String) {
        assertEquals(CallActivity::class.java.name, i!!.component!!.className)
        assertEquals(no to "王丽", i.getStringExtra("no") to i.getStringExtra("name"))
    }

    private fun clip(a: Activity) =
        (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun rows(list: ViewGroup) = (0 until list.childCount).map { list.getChildAt(it) }

    // J4
    @Test fun staffLogin() {
        Phone.server()
        val join = Phone.launch<JoinActivity>(launcher())
        join.findViewById<View>(R.id.staffLogin).performClick()
        val a = Phone.follow<LoginActivity>(join)!!
        val err = a.findViewById<TextView>(R.id.errorText)
        val pw = a.findViewById<EditText>(R.id.password)
        val submit = a.findViewById<View>(R.id.submit)
        // Empty submit shows the account error first; after the account is filled, spaces
        // included, the password error shows, so the checks run in that order.
        submit.performClick()
        assertEquals("请输入账号", err.text.toString())
        a.findViewById<EditText>(R.id.account).setText(" alice ")
        submit.performClick()
        assertEquals("请输入密码", err.text.toString())
        // A wrong password fails asynchronously: wait until the error shows and the button is
        // enabled again, then confirm no token was saved.
        pw.setText("alice12"); submit.performClick()
        assertTrue(Phone.until { err.text.toString() == "账号或密码错误" && submit.isEnabled })
        assertNull(Prefs.token(a))

        // The keyboard's done action submits like the button; success starts the workbench,
        // finishes the login screen and saves token and user.
        pw.setText("alice123"); pw.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(Phone.until { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals(WorkActivity::class.java.name, started(a))
        assertTrue(a.isFinishing)
        assertFalse(Prefs.token(a).isNullOrBlank())
        assertEquals("王丽", Prefs.user(a)!!.name)
        // with a saved token both screens go straight to the workbench
        for (i in listOf(launcher(), Intent(app, LoginActivity::class.java))) {
            val s = Phone.launch<Activity>(i)
            assertTrue(s.isFinishing)
            assertEquals(WorkActivity::class.java.name, started(s))
        }
    }

    // J5
    @Test fun workbenchLists() {
        // Raw Socket.IO connections on the app's own origin and path let the test act as guest and
        // host outside the app.
        val token = staff("alice")
        fun socket(auth: Map<String, String>) =
            IO.socket(BuildConfig.SERVER_ORIGIN, IO.Options().also { it.path = BuildConfig.SOCKET_PATH; it.auth = auth }).connect()
        fun history() = runBlocking { Api.list("history", token) }
        // a guest in alice's meeting 8366315 makes it live
        val guest = socket(emptyMap())
        val host = socket(mapOf("token" to token))
        try {
            guest.emit("room:join", JSONObject().put("no", "8366315").put("name", "访客"))
            // Waits on the API until the guest's join marks the meeting live, so the workbench's
            // first load already has a live row.
            assertTrue(Phone.until { runBlocking { Api.list("upcoming", token) }.any { it.no == "8366315" && it.status == "live" } })
            val w = work()
            assertTrue(w.findViewById<TextView>(R.id.hello).text.endsWith("，王丽"))
            val live = w.findViewById<ViewGroup>(R.id.liveList)
            val recent = w.findViewById<ViewGroup>(R.id.recentList)
            // past meetings as the server lists them, at most 8, each with its badge
            fun want() = history().take(8).map { it.no to if (it.status == "canceled") "已取消" else "已结束" }
            fun shown() = rows(recent).map {
                it.findViewById<TextView>(R.id.no).text.toString() to it.findViewById<TextView>(R.id.badge).text.toString()
            }
            // Lists load asynchronously; wait until both are filled and the recent rows match the
            // first 8 history entries, canceled ones with their own badge.
            assertTrue(Phone.until { live.childCount > 0 && shown().isNotEmpty() && shown() == want() })
            assertEquals(View.VISIBLE, w.findViewById<View>(R.id.liveBlock).visibility)
            assertEquals(View.GONE, w.findViewById<View>(R.id.recentEmpty).visibility)
            val row = rows(live).first { it.findViewById<TextView>(R.id.no).text.toString() == "8366315" }
            assertTrue(row.findViewById<TextView>(R.id.sub).text.contains(Regex("\\d+ 人在线")))
            row.findViewById<View>(R.id.enterBtn).performClick()
            assertCall(shadowOf(w).nextStartedActivity, "8366315")

            // alice hosts and ends six more meetings; refresh shows the newest 8
            repeat(6) { host.emit("room:join", JSONObject().put("no", Phone.meeting(token))); host.emit("room:leave") }
            // Waiting until the server lists more than 8 past meetings before refresh makes the
            // cap of 8 rows, not a short history, what is checked.
            assertTrue(Phone.until { history().size > 8 })
            w.findViewById<View>(R.id.refresh).performClick()
            assertTrue(Phone.until { shown().size == 8 && shown() == want() })
        } finally { guest.disconnect(); host.disconnect() }

        // an expired session clears the login and returns to the join screen
        Prefs.save(app, "expired", JSONObject().put("name", "王丽"))
        // With a token the server rejects, the workbench still opens first; the sign-out comes
        // only after its list request fails, hence the wait for a started activity.
        val w = work()
        assertTrue(Phone.until { shadowOf(w).peekNextStartedActivity() != null })
        assertEquals(JoinActivity::class.java.name, started(w))
        assertNull(Prefs.token(app))
        assertTrue(Phone.toasts().contains("登录已失效，请重新登录"))
    }

    // J6
    @Test fun startInstantCall() {
        val token = staff("alice")
        val w = work()
        // Start creates an instant meeting and shows a dialog; its number is checked against the
        // upcoming list to prove the server has it.
        w.findViewById<View>(R.id.startBtn).performClick()
        assertTrue(Phone.until { Phone.dialogs().isNotEmpty() })
        val d = Phone.dialogs().last()
        val no = d.findViewById<TextView>(R.id.meetingNo).text.toString()
        assertTrue(runBlocking { Api.list("upcoming", token) }.any { it.no == no })
        val link = d.findViewById<TextView>(R.id.inviteLink).text.toString()
        assertEquals("https://meet.example?room=$no", link)
        // The QR image needs a drawable; copy puts the exact link on the clipboard, and done
        // closes the dialog and starts the call for the same number.
        assertNotNull(d.findViewById<ImageView>(R.id.qrImage).drawable)
        d.findViewById<View>(R.id.copyBtn).performClick()
        assertEquals(link, clip(w))
        d.findViewById<View>(R.id.doneBtn).performClick()
        assertFalse(d.isShowing)
        assertCall(shadowOf(w).nextStartedActivity, no)
    }

    // J7
    @Test fun joinByNumber() {
        staff("alice")
        val w = work()
        val no = w.findViewById<EditText>(R.id.roomNo)
        for (bad in listOf("836631", "83663150")) { no.setText(bad); w.findViewById<View>(R.id.joinBtn).performClick() }
        assertEquals(2, Phone.toasts().count { it == "请输入 7 位数字会议号" })
        assertNull(shadowOf(w).nextStartedActivity)
        // The dash is dropped, so this input counts as seven digits, and the keyboard's go action
        // joins like the button.
        no.setText("836-6315"); no.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertCall(shadowOf(w).nextStartedActivity, "8366315")
    }

    // J8
    @Test fun logout() {
        staff("alice")
        val w = work()
        // Logout clears token and user at once, finishes the workbench and starts the join screen,
        // which stays open with its join button visible.
        w.findViewById<View>(R.id.logout).performClick()
        assertNull(Prefs.token(w)); assertNull(Prefs.user(w))
        assertTrue(w.isFinishing)
        val join = Phone.follow<JoinActivity>(w)!!
        assertFalse(join.isFinishing)
        assertEquals(View.VISIBLE, join.findViewById<View>(R.id.joinBtn).visibility)
    }

    // J9
    @Test fun crashAndAbnormalEnd() {
        staff("alice")
        // a crash on a worker thread, through the handler App installed (the earlier handler may rethrow)
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("相机打不开")) }
        // a call in an earlier process that never reached onDestroy
        ShadowProcess.setPid(4001); CallGuard.enter(app); ShadowProcess.setPid(4002)

        fun shown(): AlertDialog? = Phone.dialogs().lastOrNull() as AlertDialog?
        val w = work()
        val s1 = Phone.screen(w)
        // Only the crash notice shows on this start, with the exception message; the
        // unfinished-call notice waits for a later start.
        assertTrue(s1, s1.contains("上次通话异常退出") && s1.contains("相机打不开") && !s1.contains("上次通话没有正常结束"))
        // The positive button copies the crash text; Phone.run(20) gives the main looper time
        // before the clipboard is read.
        shown()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.run(20)
        assertTrue(clip(w), clip(w).contains("IllegalStateException: 相机打不开"))
        // next start: the crash record is gone and the call notice shows, once
        val s2 = Phone.screen(work())
        assertTrue(s2, s2.contains("上次通话没有正常结束") && !s2.contains("上次通话异常退出"))
        // Confirming the unfinished-call notice consumes it, so the third start shows no dialog.
        shown()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.run(20)
        work()
        assertNull(shown())
    }
}
