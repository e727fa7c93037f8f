/*
 * Entry screen for joining a meeting by number. If a staff token is stored, it skips straight to
 * WorkActivity. Otherwise the user types a number or opens a link with the mu scheme, and enter
 * saves the display name, records the number and starts CallActivity with both. The name and a
 * recent-meetings JSON array share one private SharedPreferences file. The array is kept newest
 * first, capped at MAX_RECENT, and redrawn as clickable rows after every change and on resume.
 * Because b is only inflated when no token exists, onResume checks that it is initialized before
 * touching views.
 */
package com.quavinia.thadmin.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.quavinia.thadmin.BuildConfig
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.databinding.ActivityJoinBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 入会页：普通用户输入会议号进入；已登录员工直接转到工作页 */
class JoinActivity : AppCompatActivity() {
    private lateinit var b: ActivityJoinBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-blank token returns before inflation, which leaves b uninitialized; this is why
        // onResume tests isInitialized.
        if (!Prefs.token(this).isNullOrBlank()) { goWork(); return }
        b = ActivityJoinBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Pads only the top and bottom by the system bar heights and returns the insets
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, ins ->
            val s = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, s.top, 0, s.bottom); ins
        }
        b.verText.text = "版本 ${BuildConfig.VERSION_NAME}"

        val sp = getSharedPreferences(SP, MODE_PRIVATE)
        b.myName.setText(sp.getString(KEY_NAME, "") ?: "")

        b.joinBtn.setOnClickListener { joinByInput() }
        // Both text fields submit on the keyboard's Go or Done action, and returning true marks
        // the action as handled.
        b.roomNo.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_DONE) { joinByInput(); true } else false
        }
        b.myName.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_DONE) { joinByInput(); true } else false
        }
        b.staffLogin.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        // Once the key is removed, renderRecent reads the default empty array and hides the whole
        // block.
        b.clearRecent.setOnClickListener { sp.edit().remove(KEY_RECENT).apply(); renderRecent() }

        renderRecent()
        // Runs last because enter writes to the views and the recent list, which must already be
        // set up. A recreated screen (rotation, restored process) keeps the old intent, so only a
        // fresh start follows its link.
        if (savedInstanceState == null) handleLink(intent)     // 冷启动由 mu:// 链接直达
    }

    /**
     * setIntent keeps getIntent in step with the newest link when the activity is already running.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleLink(intent) }

    /** mu://8366315 或 mu://?no=8366315 → 自动填号并进入（至少 6 位数字） */
    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "mu") return
        // The number is taken from, in order: the room query, the no query, the host, then the
        // first path segment. For example, a "no" value of 83-66315 strips to 8366315 and joins.
        // Fewer than six digits is ignored without any message.
        val raw = uri.getQueryParameter("room") ?: uri.getQueryParameter("no")
            ?: uri.host ?: uri.pathSegments.firstOrNull() ?: ""
        val no = raw.replace("\\D".toRegex(), "")
        if (no.length < 6) return
        b.roomNo.setText(no); enter(no)
    }

    override fun onResume() { super.onResume(); if (::b.isInitialized) renderRecent() }

    private fun joinByInput() {
        // Non-digits are stripped, so "836 6315" becomes 8366315; under six digits shows an error
        // and refocuses the field instead.
        val no = (b.roomNo.text?.toString() ?: "").replace("\\D".toRegex(), "")
        if (no.length < 6) { error("请输入客户发来的会议号（7 位数字）"); b.roomNo.requestFocus(); return }
        enter(no)
    }

    private fun enter(no: String) {
        // Clears any earlier error before leaving the screen.
        error(null)
        val name = b.myName.text?.toString()?.trim() ?: ""
        // The trimmed name is saved even when empty, so the next launch prefills exactly what was
        // last used.
        getSharedPreferences(SP, MODE_PRIVATE).edit().putString(KEY_NAME, name).apply()
        remember(no)
        startActivity(Intent(this, CallActivity::class.java).putExtra(CallActivity.EXTRA_NO, no).putExtra(CallActivity.EXTRA_NAME, name))
    }

    // ---------- 最近会议（本机） ----------
    private fun remember(no: String) {
        val sp = getSharedPreferences(SP, MODE_PRIVATE)
        // Starts a fresh array with this number first, then copies old entries in order. Any entry
        // with the same number is skipped so it moves to the top, and copying stops at MAX_RECENT
        // entries. For example, old [A,B,C,D,E,F] with new C gives [C,A,B,D,E,F].
        val arr = JSONArray().put(JSONObject().put("no", no).put("at", System.currentTimeMillis()))
        // Stored text that cannot be parsed is treated as an empty list rather than throwing.
        val old = runCatching { JSONArray(sp.getString(KEY_RECENT, "[]")) }.getOrDefault(JSONArray())
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (o.optString("no") == no) continue
            if (arr.length() >= MAX_RECENT) break
            arr.put(o)
        }
        sp.edit().putString(KEY_RECENT, arr.toString()).apply()
        renderRecent()
    }

    private fun renderRecent() {
        val arr = runCatching {
            JSONArray(getSharedPreferences(SP, MODE_PRIVATE).getString(KEY_RECENT, "[]"))
        }.getOrDefault(JSONArray())
        // Old rows are cleared first so repeated calls never duplicate them.
        b.recentList.removeAllViews()
        if (arr.length() == 0) { b.recentBlock.visibility = View.GONE; return }
        b.recentBlock.visibility = View.VISIBLE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries with a blank number are skipped, but the block still shows whenever the
            // array itself is non-empty.
            val no = o.optString("no"); if (no.isBlank()) continue
            b.recentList.addView(row(no, o.optLong("at")))
        }
    }

    private fun row(no: String, at: Long): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(12)); isClickable = true; isFocusable = true
            val tv = TypedValue()
            // Uses the theme's selectable background for press feedback only when the attribute
            // resolves.
            if (theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) setBackgroundResource(tv.resourceId)
            setOnClickListener { enter(no) }    // 点整行 = 进入
        }
        val texts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(TextView(this).apply {
            text = no; textSize = 15f; setTextColor(getColor(R.color.ink_900))
            includeFontPadding = false; letterSpacing = 0.06f
            setTypeface(typeface, Typeface.BOLD)
        })
        texts.addView(TextView(this).apply {
            text = whenText(at); textSize = 11.5f; setTextColor(getColor(R.color.ink_400))
            setPadding(0, dp(4), 0, 0); includeFontPadding = false
        })
        // Zero width with weight 1 lets the text column fill the space left beside the fixed
        // label.
        root.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(TextView(this).apply {
            text = "进入"; textSize = 13f; setTextColor(getColor(R.color.blue_600))
            setTypeface(typeface, Typeface.BOLD); includeFontPadding = false
            setPadding(dp(12), dp(6), dp(2), dp(6))
        })
        return root
    }

    private fun whenText(at: Long): String {
        // A missing timestamp (optLong gives 0) shows no time at all.
        if (at <= 0) return ""
        val d = Date(at)
        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
        val day = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(d)
        val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(d)
        // Compares calendar days in the device time zone. The same day shows "今天" plus HH:mm; any
        // other day shows month and day before the time.
        return if (day == today) "今天 $hm" else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d)
    }

    /**
     * Converts dp to pixels, truncating; for example, 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Null or blank hides the error line; any other text shows it.
     */
    private fun error(msg: String?) {
        if (msg.isNullOrBlank()) { b.errText.visibility = View.GONE }
        else { b.errText.text = msg; b.errText.visibility = View.VISIBLE }
    }

    /**
     * finish removes this screen, so pressing back from the work screen does not return here.
     */
    private fun goWork() { startActivity(Intent(this, WorkActivity::class.java)); finish() }

    companion object {
        private const val SP = "th_join"
        private const val KEY_NAME = "my_name"
        private const val KEY_RECENT = "recent"
        private const val MAX_RECENT = 6
    }
}
