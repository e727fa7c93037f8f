package com.quavinia.thadmin

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.ui.CallActivity
import com.quavinia.thadmin.ui.JoinActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JoinTest {
    private val app get() = Phone.app
    /**
     * The app's launcher intent. The !! fails the test if the package has none.
     */
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The VIEW intent a mu:// link makes, sent where the manifest routes it. */
    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s)).setPackage(app.packageName).apply {
        // Resolves the link to whichever activity the manifest declares for it, and targets that
        // activity explicitly.
        setClassName(app, app.packageManager.resolveActivity(this, 0)!!.activityInfo.name)
    }

    private fun assertCall(i: Intent?, no: String, name: String) {
        // Checks that the started intent targets CallActivity and carries the extras no and name.
        assertEquals(CallActivity::class.java.name, i!!.component!!.className)
        assertEquals(no to name, i.getStringExtra("no") to i.getStringExtra("name"))
    }

    // J1
    @Test fun joinAsGuest() {
        Phone.server(); Phone.grant()
        val a = Phone.launch<JoinActivity>(launcher())
        val no = a.findViewById<EditText>(R.id.roomNo)
        val err = a.findViewById<TextView>(R.id.errText)
        // "83 663" has only 5 digits, so the join is refused with an error and no activity starts.
        no.setText("83 663"); a.findViewById<View>(R.id.joinBtn).performClick()
        assertEquals(View.VISIBLE, err.visibility)
        assertEquals("请输入客户发来的会议号（7 位数字）", err.text.toString())
        assertNull(shadowOf(a).nextStartedActivity)

        // The space in "836 6315" is dropped, giving 8366315, and the surrounding spaces of the
        // name are trimmed.
        no.setText("836 6315"); a.findViewById<EditText>(R.id.myName).setText(" 小周 ")
        // The keyboard's Go action joins just like the button.
        no.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(View.GONE, err.visibility)
        val call = shadowOf(a).nextStartedActivity
        assertCall(call, "8366315", "小周")

        // The call joins the room: the server counts one more person in 8366315.
        val token = runBlocking { Api.login("alice", "alice123", Prefs.deviceId(app), "test").first }
        fun inRoom() = runBlocking { Api.list("upcoming", token) }.first { it.no == "8366315" }.liveCount
        val before = inRoom()
        // setup drives CallActivity through create, start and resume with the intent the join
        // produced.
        val c = Robolectric.buildActivity(CallActivity::class.java, call).setup()
        try {
            assertEquals("8366315", c.get().findViewById<TextView>(R.id.hudNo).text.toString())
            // The count is compared with before + 1 through Phone.until. The activity is destroyed
            // afterwards even if the check fails.
            assertTrue(Phone.until { inRoom() == before + 1 })
        } finally { c.destroy() }
    }

    // J2
    @Test fun joinFromLink() {
        val c = Robolectric.buildActivity(JoinActivity::class.java, link("mu://8366315")).setup()
        val a = c.get()
        assertEquals("8366315", a.findViewById<EditText>(R.id.roomNo).text.toString())
        assertCall(shadowOf(a).nextStartedActivity, "8366315", "")
        // a rotation or a restored process does not follow the same link again
        c.recreate()
        assertNull(shadowOf(c.get()).nextStartedActivity)
        // room= before no= before the host; non-digits dropped; under 6 digits does nothing
        for ((s, no) in listOf("mu://?no=51-20488" to "5120488", "mu://4417093?room=6034127" to "6034127",
            "mu://12345" to null, "mu://?no=12a45" to null)) {
            c.newIntent(link(s))
            assertEquals(s, no, shadowOf(c.get()).nextStartedActivity?.getStringExtra("no"))
        }
    }

    // J3
    @Test fun recentMeetings() {
        val a = Phone.launch<JoinActivity>(launcher())
        val block = a.findViewById<View>(R.id.recentBlock)
        val list = a.findViewById<ViewGroup>(R.id.recentList)
        assertEquals(View.GONE, block.visibility)
        val no = a.findViewById<EditText>(R.id.roomNo)
        // Joins 1000001 to 1000007 in turn, with 1000002 joined a second time before 1000007. Each
        // click starts a call and records the number.
        for (n in listOf(1, 2, 3, 4, 5, 6, 2, 7)) { no.setText("100000$n"); a.findViewById<View>(R.id.joinBtn).performClick() }
        fun rows() = (0 until list.childCount).map { Phone.texts(list.getChildAt(it)) }
        // newest first, at most 6, a repeat moves to the top
        assertEquals(listOf(7, 2, 6, 5, 4, 3).map { "100000$it" }, rows().map { it[0] })
        // The second text of each row is the join time, shown as today plus HH:mm.
        rows().forEach { assertTrue(it[1], it[1].matches(Regex("今天 \\d\\d:\\d\\d"))) }

        // Drains the queue of started activities so that the next check sees only the intent from
        // the tap.
        while (shadowOf(a).nextStartedActivity != null) Unit
        // Row 2 is 1000006. Tapping it starts that call and moves it to the top.
        list.getChildAt(2).performClick()
        assertCall(shadowOf(a).nextStartedActivity, "1000006", "")
        assertEquals("1000006", rows()[0][0])
        // the list outlives the screen
        val again = Phone.launch<JoinActivity>(launcher())
        // A fresh JoinActivity shows the same six rows.
        assertEquals(6, again.findViewById<ViewGroup>(R.id.recentList).childCount)

        // Clearing hides the block and empties the list on the current screen.
        a.findViewById<View>(R.id.clearRecent).performClick()
        assertEquals(View.GONE, block.visibility)
        assertEquals(0, list.childCount)
    }
}
