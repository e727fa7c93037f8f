/*
 * Tests the in-call chat panel between a host call screen and a guest who joins later. The tests
 * cover input limits, history for late joiners, the unread count on the message entry, image and
 * video attachments with their previews, and the refusal, retry and discarding of bad attachments.
 * sheet() finds the chat dialog that belongs to one activity, or opens it from that activity's
 * entry, and the other helpers all look up views inside it.
 */
package com.quavinia.thadmin.ui

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.quavinia.thadmin.Phone
import com.quavinia.thadmin.core.Prefs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @After fun bye() = Phone.hangUp()

    /** alice hosts a new meeting on the call screen, then a guest joins. */
    private fun twoInCall(): Pair<CallActivity, () -> CallActivity> {
        Phone.server(); Phone.grant()
        val no = Phone.meeting(Phone.staff("alice", "alice123"))
        val h = Phone.call(no, "王丽").get()
        Prefs.clear(Phone.app)
        // The guest is returned as a lambda, so it joins only when a test calls it, after the host
        // may already have posted messages.
        return h to { Phone.call(no, "小周").get() }
    }

    private fun View.text(t: String) = Phone.find(this, t)
    /**
     * The entry is found by text starting with 消息; the unread count is appended to it in
     * parentheses.
     */
    private fun entry(a: Activity) = Phone.views(a.window.decorView).first { it is TextView && it.text.startsWith("消息") } as TextView

    /** The chat panel of [a], opened from its message button if not yet showing. */
    private fun sheet(a: Activity): View {
        // Matches on the dialog's base context because both activities share one app and
        // Phone.dialogs() lists all their dialogs; the panel's title text picks out the chat
        // panel.
        val open = { Phone.dialogs().lastOrNull { (it.context as ContextWrapper).baseContext === a && "会内消息" in Phone.texts(it.window!!.decorView) } }
        if (open() == null) entry(a).performClick()
        return open()!!.window!!.decorView
    }
    /**
     * EditText is excluded, so text typed but not yet sent in the input does not count as listed.
     */
    private fun lists(a: Activity, t: String) = Phone.until { Phone.views(sheet(a)).any { it is TextView && it !is EditText && it.text.toString() == t } }
    private fun input(a: Activity) = Phone.views(sheet(a)).single { it is EditText } as EditText
    private fun send(a: Activity, t: String) { input(a).setText(t); sheet(a).text("发送").performClick() }
    /** Sends and waits for the server's ack, which clears the input. */
    private fun sent(a: Activity, t: String) { send(a, t); check(Phone.until { input(a).length() == 0 }) }

    // J19
    @Test fun inCallChat() {
        val (h, guest) = twoInCall()
        assertTrue(Phone.texts(sheet(h)).contains("还没有消息，发一句问候吧"))
        send(h, "  ")
        // Blank input is refused with a toast.
        assertEquals("请输入 1–500 字的消息", Phone.toasts().last())
        input(h).setText("字".repeat(501))
        // Setting 501 characters leaves 500, so the input itself caps the length.
        assertEquals(500, input(h).length())
        sent(h, "大家好")
        assertTrue(lists(h, "大家好"))
        // a later joiner gets the history, unread counts only new messages
        val g = guest()
        // The history reaches the late joiner without raising the count.
        assertEquals("消息", entry(g).text.toString())
        sent(h, "第二条")
        assertTrue(Phone.until { entry(g).text.toString() == "消息(1)" })
        assertTrue(lists(g, "大家好") && lists(g, "第二条"))
        // Opening the panel through lists() clears the unread count.
        assertEquals("消息", entry(g).text.toString())
        sent(g, "收到")
        assertTrue(lists(h, "收到"))
    }

    // J20
    @Test fun chatAttachments() {
        val (h, guest) = twoInCall()
        val g = guest()
        sheet(g)
        /** The user picks a file of this type and content in the system picker the attach button opens. */
        fun pick(mime: String, bytes: ByteArray) {
            val uri = Phone.picked(mime, bytes)
            sheet(h).text("图片 / 视频").performClick()
            val req = shadowOf(h).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
            // Returns the picked uri as the result of the ACTION_OPEN_DOCUMENT request.
            shadowOf(h).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        fun opened(cls: Class<out View>) = Phone.until {
            // A preview counts as open when a dialog with the close-preview text contains a view
            // of the given class.
            Phone.dialogs().any { d -> "关闭预览" in Phone.texts(d.window!!.decorView) && Phone.views(d.window!!.decorView).any(cls::isInstance) }
        }
        // Encodes a real 8×8 PNG with AWT so the bytes form a valid image; the video, by contrast,
        // is 2048 zero bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        pick("image/png", png)
        assertTrue(lists(g, "查看图片"))
        sheet(g).text("查看图片").performClick()
        assertTrue(opened(ImageView::class.java))
        pick("video/mp4", ByteArray(2048))
        assertTrue(lists(g, "播放视频"))
        sheet(g).text("播放视频").performClick()
        assertTrue(opened(VideoView::class.java))
        // refused before upload; retry tries the same file again, discard drops it
        for ((mime, size, msg) in listOf(Triple("application/pdf", 10, "仅支持 JPG/PNG/WebP/GIF 图片或 MP4/WebM 视频"),
            Triple("image/png", (10 shl 20) + 1, "图片不能超过 10MB"))) {
            pick(mime, ByteArray(size))
            assertTrue(Phone.until { msg in Phone.toasts() })
            sheet(h).text("重试附件").performClick()
            // Retry submits the same file again, so the same refusal toast appears a second time.
            assertTrue(Phone.until { Phone.toasts().count { it == msg } == 2 })
            sheet(h).text("取消待发送附件").performClick()
            // After the discard, the retry control is hidden.
            assertEquals(View.GONE, sheet(h).text("重试附件").visibility)
        }
    }
}
