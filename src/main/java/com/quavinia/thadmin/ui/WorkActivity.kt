/*
 * Staff workbench screen that needs a saved login token: with none it goes straight to the join
 * screen and closes, otherwise it builds the greeting bar, the live-call and recent-call lists and
 * the action buttons. Each resume reloads both lists through Api inside lifecycleScope. An error
 * code in EXPIRED clears saved login data and returns to the join screen. Starting or joining a
 * call opens CallActivity with the meeting number and the user's name. On creation it first
 * reports a crash log or an unfinished call left over from the last run.
 */
package com.quavinia.thadmin.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.ApiException
import com.quavinia.thadmin.core.CallGuard
import com.quavinia.thadmin.core.CrashHandler
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.databinding.ActivityWorkBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 客服工作台：
 *   - 顶部状态条：时间问候 + 姓名；退出按钮。
 *   - 「发起通话」：创建即时会议后弹邀请框。
 *   - 「输入会议号加入」：手里有现成会议号时用。
 *   - 进行中通话：有才显示，点一下立刻加入。
 *   - 最近通话：最多 8 条。
 *   - 刷新按钮。
 */
class WorkActivity : AppCompatActivity() {

    /**
     * Set only after the token check passes, so any code touching b must not run after the early
     * return in onCreate.
     */
    private lateinit var b: ActivityWorkBinding
    private lateinit var liveAdapter: CallAdapter
    private lateinit var recentAdapter: CallAdapter
    // 登录 token：开屏时读取一份，load/发起通话都用它。
    var token: String = ""; private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty turns a missing token into an empty one, so the blank check below covers both
        // cases.
        token = Prefs.token(this).orEmpty()
        // Returns before inflating, leaving b uninitialized; goJoin also finishes this activity.
        if (token.isBlank()) { goJoin(); return }

        b = ActivityWorkBinding.inflate(layoutInflater)
        setContentView(b.root)

        // 顶部状态条避让状态栏（刘海/挖孔机型）
        ViewCompat.setOnApplyWindowInsetsListener(b.topBar) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top padding changes to the system-bar inset, and the insets are returned so
            // child views still receive them.
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, v.paddingBottom)
            insets
        }

        val u = Prefs.user(this)
        b.whoami.text = u?.name.orEmpty()
        // Falls back to "客服" when there is no user or no name, while whoami stays empty in that
        // case.
        b.hello.text = "${greeting()}，${u?.name ?: "客服"}"

        // Only live rows react to taps, entering the call with that row's number.
        liveAdapter = CallAdapter(true) { enter(it.no) }
        recentAdapter = CallAdapter(false) { /* 历史行点击：暂无动作 */ }
        b.liveList.layoutManager = LinearLayoutManager(this)
        b.liveList.adapter = liveAdapter
        b.recentList.layoutManager = LinearLayoutManager(this)
        b.recentList.adapter = recentAdapter

        b.startBtn.setOnClickListener { startCall() }
        b.joinBtn.setOnClickListener { joinByNo() }
        b.refresh.setOnClickListener { load() }
        b.logout.setOnClickListener { logout() }

        // 输入会议号软键盘点「加入」也触发
        b.roomNo.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) { joinByNo(); true } else false
        }

        // Runs once per creation rather than on every resume, so each report appears once.
        checkLastCrash()
    }

    /** 上次有崩溃日志就弹日志框；否则上次通话没正常结束时清掉通话守护并弹窗告知. */
    private fun checkLastCrash() {
        val crashLog = CrashHandler.last()
        if (crashLog != null) {
            // Cleared before the dialog is shown, so the same log is not shown again on the next
            // launch.
            CrashHandler.clear()
            showCrashLog(crashLog)
            return
        }
        // A crash log takes precedence; this check only runs when there is none, and leave clears
        // the guard so this notice also appears once.
        CallGuard.abnormal(this)?.let { startedAt ->
            CallGuard.leave(this)
            val t = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(startedAt))
            MaterialAlertDialogBuilder(this)
                .setTitle("上次通话没有正常结束")
                .setMessage(
                    "开始时间：$t\n\n" +
                    "这场通话没有点「挂断」就结束了，通常是切到后台后被系统回收，或进程异常退出。\n\n" +
                    "通话期间现在会挂一条「通话进行中」的通知，切到微信或锁屏都不会再断。\n" +
                    "如果当时画面或声音有问题，把这个时间点告诉技术支持即可。"
                )
                .setPositiveButton("知道了", null)
                .show()
        }
    }

    /** 弹崩溃堆栈日志框：可复制到剪贴板，发给技术支持. */
    private fun showCrashLog(log: String) {
        // Only the first 14 lines are shown; the copy button puts the whole log on the clipboard.
        val preview = log.lineSequence().take(14).joinToString("\n")
        MaterialAlertDialogBuilder(this)
            .setTitle("上次通话异常退出")
            .setMessage(preview)
            .setPositiveButton("复制日志") { _, _ ->
                runCatching {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("th-crash", log))
                    Toast.makeText(this, "已复制，发给技术支持即可", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    /**
     * load touches `b`, which onCreate leaves unset when it sends the user to the join screen.
     */
    override fun onResume() { super.onResume(); if (::b.isInitialized) load() }

    /** 时间问候：深夜/上午/中午/下午/晚上. */
    private fun greeting(): String = when (Calendar.getInstance()
        .get(Calendar.HOUR_OF_DAY)) {
        in 0..5 -> "夜深了"
        in 6..11 -> "早上好"
        in 12..13 -> "中午好"
        in 14..17 -> "下午好"
        else -> "晚上好"
    }

    private fun load() {
        if (token.isBlank()) { goJoin(); return }
        // The refresh button stays dimmed while loading and is restored in finally, whatever the
        // outcome.
        b.refresh.alpha = 0.4f
        lifecycleScope.launch {
            try {
                // 两个段加载失败各自兜底为空，不互相拖累；登录态失效则交给下面的 catch
                val upcoming = async { runCatching { Api.list("upcoming", token) } }
                val history = async { runCatching { Api.list("history", token) } }
                // Expired-session codes are rethrown to the catch below, and any other failure
                // becomes an empty list. For example, if upcoming fails on the network and history
                // succeeds, the live block is hidden and history is still shown.
                val up = upcoming.await().getOrElse { if ((it as? ApiException)?.code in EXPIRED) throw it; emptyList() }
                val hist = history.await().getOrElse { if ((it as? ApiException)?.code in EXPIRED) throw it; emptyList() }

                // Only upcoming entries whose status is "live" count as in-progress calls.
                val live = up.filter { it.status == "live" }
                b.liveBlock.visibility = if (live.isEmpty()) View.GONE else View.VISIBLE
                b.liveCount.text = if (live.isEmpty()) "" else "${live.size} 场"
                liveAdapter.submit(live)
                recentAdapter.submit(hist.take(8))   // 最近 8 条
                b.recentEmpty.visibility = if (hist.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: ApiException) {
                // 登录态失效：清掉本地登录信息回入会页
                if (e.code in EXPIRED) {
                    Prefs.clear(this@WorkActivity)
                    toast(e.message)
                    goJoin()
                } else {
                    toast(e.message)
                }
            } finally { b.refresh.alpha = 1f }
        }
    }

    /** 发起通话：创建即时会议，弹邀请框，由邀请框进房. */
    private fun startCall() {
        val name = Prefs.user(this)?.name
        // The button stays disabled until finally runs, so a second tap cannot create a second
        // meeting.
        b.startBtn.isEnabled = false
        b.startBtn.text = "正在创建…"
        lifecycleScope.launch {
            try {
                val topic = "${name ?: "客服"}的通话"
                val meeting = Api.createInstant(topic, token)
                // The dialog's callback enters the new meeting; the call is only entered through
                // that callback.
                InviteDialog.show(this@WorkActivity, meeting.no) { enter(meeting.no) }
            } catch (e: ApiException) {
                toast(e.message)
            } catch (e: Exception) {
                // Errors that are not ApiException fall back to a fixed message when they have
                // none.
                toast(e.message ?: "创建通话失败")
            } finally {
                b.startBtn.isEnabled = true
                b.startBtn.setText(R.string.work_start_btn)
            }
        }
    }

    /** 输入会议号加入：只取数字，须为 7 位. */
    private fun joinByNo() {
        // Every non-digit is stripped first, so "123-4567" becomes "1234567" and passes, while "12
        // 34" becomes "1234" and is rejected.
        val no = b.roomNo.text?.toString()?.replace(Regex("\\D"), "").orEmpty()
        if (no.length != 7) {
            toast("请输入 7 位数字会议号")
            b.roomNo.requestFocus()
            return
        }
        enter(no)
    }

    internal fun enter(no: String) {
        val u = Prefs.user(this)
        // This activity stays open underneath the call, and the name extra is empty when no user
        // is saved.
        startActivity(
            Intent(this, CallActivity::class.java)
                .putExtra(CallActivity.EXTRA_NO, no)
                .putExtra(CallActivity.EXTRA_NAME, u?.name.orEmpty())
        )
    }

    private fun logout() {
        Prefs.clear(this)
        goJoin()
    }

    private fun goJoin() {
        startActivity(Intent(this, JoinActivity::class.java))
        // Finishing removes this screen from the back stack, so Back does not return to the
        // workbench.
        finish()
    }

    internal fun toast(msg: String?) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    companion object {
        /**
         * Error codes that mean the login is no longer valid; load checks them both in the
         * per-list fallback and in its catch.
         */
        private val EXPIRED = setOf("DEVICE_KICKED", "BAD_TOKEN", "STALE_TOKEN", "NO_USER")
    }
}
