/*
 * Runs the text and media chat for a single call. Messages, the unread count and a per-controller
 * cache directory live only as long as this object does. The panel is a bottom-sheet dialog built
 * on each open(), and its view fields are set only while it is showing. Text goes straight to the
 * signaling client's sendChat callback; media is first uploaded by ChatTransfer on the IO
 * dispatcher and then sent as attachment metadata. The busy flag lets only one send or upload run
 * at a time. The host must report link state through connection(), pass picked files to
 * selected(), and call close() at the end, after which every callback returns early.
 */
package com.quavinia.thadmin.ui

import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import com.quavinia.thadmin.core.ChatPolicy
import com.quavinia.thadmin.core.ChatTransfer
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.core.Signaling

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.io.deleteRecursively

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 一次消息会话的会内聊天控制器；消息会话只存在一次通话期间，结束即清空并删本地附件缓存。 */
class InCallChat(
    /** 宿主 Activity。 */
    private val activity: AppCompatActivity,
    /** 消息入口，负责显示未读并打开消息面板。 */
    private val entry: TextView,
    /** 当前信令客户端提供者；每次使用时通过回调读取最新实例。 */
    private val signaling: () -> Signaling?,
    /** 当前是否允许发送消息；不允许时禁用发送入口。 */
    private val canSend: () -> Boolean,
    /** 调用宿主的媒体选择器。 */
    private val pickMedia: () -> Unit,
) {
    /**
     * Main.immediate makes each coroutine resume on the main thread after withContext, so it can
     * touch views. SupervisorJob keeps one failed download from cancelling the others, and close()
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** 仅内存保存最近 200 条消息；会话结束后整体丢弃。 */
    private val messages = LinkedHashMap<String, JSONObject>()
    /** 每次通话独立的媒体缓存目录，结束时或下次创建控制器时整体删除。 */
    private val cacheDir = File(activity.cacheDir, "th-chat-${UUID.randomUUID()}").also { it.mkdirs() }
    /**
     * This view field and the ones up to attach are non-null only while the panel is showing. The
     * dismiss listener clears them, so render and updateControls then do nothing to the UI.
     */
    private var sheet: Dialog? = null
    /**
     * At most one preview is kept; showing a new one dismisses the previous one.
     */
    private var preview: Dialog? = null
    private var list: LinearLayout? = null
    private var scroll: ScrollView? = null
    private var input: EditText? = null
    private var status: TextView? = null
    private var retry: Button? = null
    private var discard: Button? = null
    private var send: Button? = null
    private var attach: Button? = null
    /**
     * Counts non-system live messages that arrive while the panel is not showing. It is reset to
     * zero whenever the panel opens.
     */
    private var unread = 0
    /** 多项操作共享同一业务互斥锁；忙时禁用入口，结果返回前不清空草稿或附件。 */
    private var busy = false
    /**
     * Changed only through connection(); ready() also checks canSend and the client's own
     * connected state.
     */
    private var connected = false
    /**
     * Kept apart from busy, so an attachment can be downloaded while a send or upload is running.
     */
    private var loadingMedia = false
    /**
     * Once true it never resets, and every async callback checks it before touching state.
     */
    private var closed = false
    /** 在消息面板关闭后保存输入草稿。 */
    private var draft = ""
    /**
     * Status-line text, which updateControls replaces with the disconnect text whenever connected
     * is false.
     */
    private var notice = ""
    /**
     * Metadata of an uploaded attachment that has not yet been sent successfully; retry resends it
     * without uploading again.
     */
    private var pending: JSONObject? = null
    /**
     * A picked file whose upload has not succeeded yet; retry uploads it again.
     */
    private var failedUri: Uri? = null

    init {
        entry.text = "消息"
        entry.contentDescription = "打开会内消息"
        entry.setOnClickListener { open() }
        // 清理以往通话遗留的缓存目录。
        activity.cacheDir.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("th-chat-") && it != cacheDir }
            ?.forEach { it.deleteRecursively() }
    }

    /**
     * Refreshes the buttons at once so they match the new link state.
     */
    fun connection(ready: Boolean) { connected = ready; updateControls() }

    /**
     * History is never counted as unread. Ids already present are skipped, so replayed history
     * merges with live messages without duplicates.
     */
    fun history(history: List<JSONObject>) {
        history.forEach { add(it, false) }
        render()
    }

    fun message(message: JSONObject) {
        if (closed) return
        add(message, true)
        render()
    }

    private fun add(message: JSONObject, countUnread: Boolean) {
        // Without an id, the key is createdAt:name:content, so two id-less messages with the same
        // time, sender and text collapse into one.
        val id = message.optString("id").ifBlank {
            message.optString("createdAt") + ":" + message.optString("name") + ":" + message.optString("content")
        }
        if (messages.containsKey(id)) return
        messages[id] = message
        // Adding a 201st entry removes the first key, leaving exactly 200.
        while (messages.size > 200) messages.remove(messages.keys.first())
        if (countUnread && sheet?.isShowing != true && message.optString("type") != "system") unread++
        updateEntry()
    }

    private fun updateEntry() {
        // The label caps at 99, but the description uses the full count; at 150 unread the label
        // reads 消息(99) and the description says 150.
        entry.text = if (unread > 0) "消息(${minOf(unread, 99)})" else "消息"
        entry.contentDescription = if (unread > 0) "会内消息，${unread} 条未读" else "打开会内消息"
    }

    fun open() {
        if (closed || activity.isFinishing || activity.isDestroyed) return
        // Returns early so only one sheet exists at a time; the unread count is reset before the
        // views are built.
        if (sheet?.isShowing == true) return
        unread = 0
        updateEntry()
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = rounded(0xFF181E2A.toInt())
        }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("会内消息", 18f, Color.WHITE), LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(button("关闭") { dialog.dismiss() })
        })
        root.addView(label("附件经服务器临时中转；不留档会议结束后清理，仅会内成员可读取。", 12f, 0xFFAEB9CA.toInt()))
        val listView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scrollView = ScrollView(activity).apply { isFillViewport = true; addView(listView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        root.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12); bottomMargin = dp(8) })
        val statusText = label("", 12f, 0xFFFFCF88.toInt())
        root.addView(statusText)
        // An uploaded but unsent attachment comes first and is resent as metadata; otherwise the
        // failed file is uploaded again.
        val retryButton = button("重试附件") { if (pending != null) sendAttachment() else failedUri?.let(::upload) }
        root.addView(retryButton)
        // Ignored while busy, because an upload or send still running would set pending or notice
        // again when it finishes.
        val discardButton = button("取消待发送附件") { if (!busy) { pending = null; failedUri = null; notice = ""; updateControls() } }
        root.addView(discardButton)
        val editText = EditText(activity).apply {
            hint = "发消息（最多 500 字）"
            setHintTextColor(0xFF9CAABC.toInt())
            setTextColor(Color.WHITE)
            // Restores the draft saved when the panel was last dismissed.
            setText(draft)
            maxLines = 4
            filters = arrayOf(InputFilter.LengthFilter(500))
            contentDescription = "消息内容"
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = rounded(0xFF303B4E.toInt())
        }
        val sendButton = button("发送") { sendText() }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(editText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(sendButton)
        })
        val attachButton = button("图片 / 视频") {
            if (!ready()) return@button
            // Blocks a new pick while an earlier attachment is in flight, pending or failed, so
            // only one attachment is handled at a time.
            if (busy || pending != null || failedUri != null) { toast("请先重试待发送的附件"); return@button }
            try { pickMedia() } catch (_: Exception) { fail("这台设备打不开文件选择器") }
        }
        root.addView(attachButton)
        dialog.setContentView(root)
        dialog.setOnDismissListener {
            // 面板关闭时保存草稿，再释放 View 引用。
            draft = editText.text.toString()
            sheet = null; list = null; scroll = null; input = null; status = null; retry = null; discard = null; send = null; attach = null
        }
        // The fields are set before show() and render(), so both can find the new views.
        sheet = dialog; list = listView; scroll = scrollView; input = editText; status = statusText; retry = retryButton; discard = discardButton; send = sendButton; attach = attachButton
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.BOTTOM)
            // The sheet takes 78% of the screen height; 2000 px gives 1560 px.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.78f).toInt())
            // Resize mode shrinks the sheet when the keyboard opens, so the input row stays
            // visible.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        render()
        updateControls()
    }

    /**
     * Rebuilds every row from messages on each call. It returns at once when the panel is closed,
     * because list is then null.
     */
    private fun render() {
        val container = list ?: return
        container.removeAllViews()
        if (messages.isEmpty()) container.addView(label("还没有消息，发一句问候吧", 14f, 0xFFAEB9CA.toInt()))
        messages.values.forEach { item ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = rounded(0xFF263246.toInt())
            }
            // createdAt must be an ISO-8601 instant; when it is missing or malformed, the time
            // shows as an empty string.
            val time = runCatching { Instant.parse(item.optString("createdAt")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault("")
            row.addView(label("${item.optString("name").ifBlank { "系统" }}  $time", 12f, 0xFFAEB9CA.toInt()))
            val attachment = item.optJSONObject("attachment")
            // Image and video rows get a button that downloads the attachment; every other type
            // shows its content as selectable text.
            if (item.optString("type") == "image" || item.optString("type") == "video") {
                val actionLabel = if (item.optString("type") == "image") "查看图片" else "播放视频"
                row.addView(button(actionLabel) { attachment?.let(::openAttachment) ?: toast("附件信息不可用") }.apply {
                    contentDescription = "$actionLabel，发送者 ${item.optString("name")}"
                })
            } else {
                row.addView(label(item.optString("content"), 15f, Color.WHITE).apply { setTextIsSelectable(true) })
            }
            container.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        // Posting waits until the new rows are laid out, so the scroll reaches the real bottom.
        scroll?.post { scroll?.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun ready(): Boolean {
        // 未入会或连接中断时提示并拒绝操作。
        if (closed || !connected || !canSend() || signaling()?.connected != true) {
            fail("尚未入会或连接已中断，请重连后再试")
            return false
        }
        return true
    }

    private fun sendText() {
        if (!ready() || busy) return
        val text = input?.text?.toString()?.trim().orEmpty()
        if (!ChatPolicy.validText(text)) { fail("请输入 1–500 字的消息"); return }
        // The trimmed text goes into draft before sending, so a failure leaves it in place for the
        // next open.
        draft = text
        busy = true
        notice = "正在发送…"
        updateControls()
        signaling()?.sendChat(text) { result ->
            if (closed) return@sendChat
            busy = false
            if (result.optBoolean("ok")) {
                // The input is cleared only if it still holds the sent text, so anything typed
                // while waiting is kept.
                if (input?.text?.toString()?.trim() == text) input?.setText("")
                if (draft.trim() == text) draft = ""
                notice = ""
            } else notice = result.optString("error").ifBlank { "发送失败，消息已保留" }
            updateControls()
        }
    }

    fun selected(uri: Uri) {
        if (closed) return
        // 先保留首选文件，失败时不要求用户重新选择；上传成功但发送失败会转为待发送 metadata。
        failedUri = uri
        upload(uri)
    }

    private fun upload(uri: Uri) {
        if (!ready() || busy) return
        val client = signaling() ?: return
        // The current peer id is captured as the owner for the upload and compared again once it
        // finishes.
        val owner = client.peerId ?: return
        busy = true
        failedUri = uri
        notice = "正在上传附件…"
        updateControls()
        scope.launch {
            try {
                val attachment = withContext(Dispatchers.IO) { ChatTransfer.upload(activity.applicationContext, uri, owner, Prefs.clientId(activity)) }
                if (closed) return@launch
                pending = attachment
                failedUri = null
                busy = false
                // If the client's peer id changed during the upload, for example after a
                // reconnect, the attachment stays pending for a manual retry instead of being sent
                // under the new identity.
                if (owner != signaling()?.peerId) {
                    notice = "连接已变化，附件已保留，请重试发送"
                    updateControls()
                } else sendAttachment()
            } catch (cancellation: CancellationException) {
                // Rethrown so that scope.cancel() in close() stops the coroutine instead of
                // showing an error.
                throw cancellation
            } catch (e: Exception) {
                // failedUri still holds the file, so retry uploads it again.
                busy = false
                fail(e.message ?: "上传失败，请重试")
            }
        }
    }

    private fun sendAttachment() {
        val attachment = pending ?: return
        if (!ready() || busy) return
        busy = true
        notice = "正在发送附件…"
        updateControls()
        // Sent with empty text plus the attachment's type and id; pending is cleared only on an ok
        // result.
        signaling()?.sendChat("", attachment.optString("type"), attachment.optString("id")) { result ->
            if (closed) return@sendChat
            busy = false
            if (result.optBoolean("ok")) { pending = null; notice = "" }
            else notice = result.optString("error").ifBlank { "附件发送失败，请重试" }
            updateControls()
        }
    }

    internal fun openAttachment(attachment: JSONObject) {
        // loadingMedia allows one download at a time, whatever the busy state.
        if (!ready() || loadingMedia) return
        val client = signaling() ?: return
        val owner = client.peerId ?: return
        loadingMedia = true
        notice = "正在读取附件…"
        updateControls()
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) { ChatTransfer.download(attachment, owner, Prefs.clientId(activity), cacheDir) }
                // 下载完成后再次确认会话未关闭且仍可用。
                if (!closed && ready()) preview(file, attachment.optString("type"))
                notice = ""
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) { fail(e.message ?: "附件读取失败，可能已过期") }
            finally { loadingMedia = false; updateControls() }
        }
    }

    /**
     * This is a suspend function because image decoding switches to the IO dispatcher.
     */
    private suspend fun preview(file: File, type: String) {
        if (closed || activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        root.addView(button("关闭预览") { dialog.dismiss() })
        if (type == "image") {
            val bitmap = withContext(Dispatchers.IO) {
                // The first pass reads only the dimensions; ChatPolicy turns them into a sample
                // size, so the second pass decodes a smaller bitmap.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                val options = BitmapFactory.Options().apply { inSampleSize = ChatPolicy.imageSampleSize(bounds.outWidth, bounds.outHeight) }
                BitmapFactory.decodeFile(file.absolutePath, options)
            } ?: throw IllegalStateException("图片无法解码")
            // If the session closed during decoding, the bitmap is recycled and no dialog is
            // shown.
            if (closed) { bitmap.recycle(); return }
            val imageView = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
                contentDescription = "会内消息图片预览"
            }
            root.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // The view drops the bitmap before it is recycled, so nothing draws a recycled bitmap.
            dialog.setOnDismissListener { imageView.setImageDrawable(null); bitmap.recycle(); preview = null }
        } else {
            val videoView = VideoView(activity)
            val layout = FrameLayout(activity)
            layout.addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            root.addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            val controller = MediaController(activity).apply { setAnchorView(videoView) }
            videoView.setMediaController(controller)
            videoView.setVideoURI(Uri.fromFile(file))
            videoView.setOnPreparedListener {
                videoView.start()
                // The playback controls stay visible for 3000 ms after playback starts.
                controller.show(3000)
            }
            videoView.setOnErrorListener { _, _, _ ->
                toast("此视频无法播放")
                // Returning true marks the error as handled, so the toast is the only feedback.
                true
            }
            dialog.setOnDismissListener { videoView.stopPlayback(); preview = null }
        }
        // Dismissing the old preview runs its listener, which sets preview to null before the new
        // dialog is stored.
        preview?.dismiss()
        preview = dialog
        dialog.setContentView(root)
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.8f).toInt())
    }

    private fun updateControls() {
        if (closed) return
        // Sending and attaching need a connection, permission to send, and no operation in
        // progress.
        val active = connected && canSend() && !busy
        send?.isEnabled = active
        attach?.isEnabled = active
        retry?.isVisible = pending != null || failedUri != null
        retry?.isEnabled = active
        discard?.isVisible = retry?.isVisible == true
        // Discard stays usable even while disconnected, so a stuck attachment can be dropped; it
        // is disabled only while busy.
        discard?.isEnabled = !busy
        status?.text = if (!connected) "连接中断，重连后可发送消息" else notice
    }

    /**
     * The message goes both to the status line and to a toast.
     */
    private fun fail(message: String) { if (closed) return; notice = message; updateControls(); toast(message) }
    internal fun toast(message: String) { if (!closed && !activity.isFinishing) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    /**
     * Converts dp to pixels with the screen density; at a density of 2.75, dp(16) gives 44.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(12).toFloat() }
    private fun label(value: String, size: Float, color: Int) = TextView(activity).apply { text = value; textSize = size; setTextColor(color); setPadding(0, dp(4), 0, dp(4)) }
    private fun button(value: String, click: () -> Unit) = Button(activity).apply { text = value; isAllCaps = false; minHeight = dp(44); setOnClickListener { click() } }

    fun close() {
        if (closed) return
        // closed is set first, so callbacks still queued return early. The dismiss listeners that
        // then run only save the draft and clear references.
        closed = true
        scope.cancel()
        preview?.dismiss()
        sheet?.dismiss()
        cacheDir.deleteRecursively()
        messages.clear(); pending = null; failedUri = null
    }
}
