/*
 * Builds the host's meeting-settings dialog, which has a waiting-room list with allow and reject
 * buttons, a lock switch, a password field and a member list with remove buttons. The view tree is
 * built once in init, and callers push state in through show or update. Those calls rebuild the
 * two lists and set the switch without echoing back through onLock. Clicks only invoke the four
 * constructor callbacks and never change the dialog itself, so the caller must call update again
 * for any result to appear.
 */
package com.quavinia.thadmin.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quavinia.thadmin.R
import org.json.JSONObject

/**
 * 会议设置：锁定会议、会议密码、等待进入的审核、会中成员踢人。
 */
class RoomGateDialog(
    private val ctx: Context,
    private val onLock: (Boolean) -> Unit,
    private val onPassword: (String) -> Unit,
    private val onJudge: (String, Boolean) -> Unit,
    private val onKick: (String) -> Unit
) {
    /**
     * Screen density scale used by dp to turn density-independent sizes into pixels.
     */
    private val density = ctx.resources.displayMetrics.density

    /**
     * Truncates rather than rounds, so at density 2.75, dp(3) is 8.25 and becomes 8 pixels.
     */
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * The hex literals exceed Int.MAX_VALUE and are Longs, so toInt keeps the same 32 ARGB bits as
     * a negative Int colour.
     */
    private val ink = 0xFF111827.toInt()
    private val muted = 0xFF6B7280.toInt()
    private val line = 0xFFE5E7EB.toInt()

    /**
     * Root column for every section, which init wraps in a ScrollView so long lists can scroll
     * inside the dialog.
     */
    private val content = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(6), dp(20), dp(4))
    }

    /**
     * Bold reuses the view's current typeface and only changes its style.
     */
    private fun text(size: Float, color: Int, bold: Boolean = false) = TextView(ctx).apply {
        textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Returns a new view on every call because a View can have only one parent, and dividers are
     * added many times.
     */
    private fun divider() = View(ctx).apply {
        setBackgroundColor(line)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
            topMargin = dp(3); bottomMargin = dp(3)
        }
    }

    private fun sectionTitle(t: String) = text(14f, ink, true).apply {
        text = t; setPadding(0, dp(14), 0, dp(4))
    }

    // 等待区
    private val waitStatus = TextView(ctx)
    /**
     * Emptied and refilled by renderWaiting on every update.
     */
    private val waitBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // 锁定 / 密码
    private val lockSwitch = SwitchCompat(ctx)
    private val pwdState = TextView(ctx)
    private val pwdInput = EditText(ctx)

    // 会中成员
    private val memberBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Assigned once in init, and exposed so callers can dismiss it or check whether it is showing.
     */
    val dialog: Dialog

    /**
     * Must run only once, because it adds the shared field views (switch, input, boxes) to
     * content, and adding a view that already has a parent throws.
     */
    private fun build() {
        content.apply {
            addView(text(12f, muted).apply { this.text = "锁定后，新成员会先进等待室，你点「允许」才进得来" }.also {
                it.setPadding(0, 0, 0, dp(4))
            })

            // 等待区
            addView(sectionTitle("等待进入"), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            waitStatus.textSize = 12f; waitStatus.setTextColor(muted)
            addView(waitStatus)
            addView(waitBox)

            // 锁定开关
            addView(divider())
            lockSwitch.text = "锁定会议"
            lockSwitch.textSize = 14f
            lockSwitch.setTextColor(ink)
            lockSwitch.setPadding(0, dp(8), 0, dp(8))
            // The listener fires for programmatic isChecked changes as well as user taps, and
            // suppressLock filters out the ones made by update.
            lockSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (!suppressLock) onLock(isChecked)
            }
            addView(lockSwitch)

            // 会议密码
            addView(divider())
            addView(sectionTitle("会议密码"))
            pwdState.textSize = 12f; pwdState.setTextColor(muted)
            addView(pwdState)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, 0)
                pwdInput.hint = "4-12 位，留空表示取消密码"
                pwdInput.textSize = 14f
                pwdInput.inputType = InputType.TYPE_CLASS_TEXT
                pwdInput.isSingleLine = true
                pwdInput.setPadding(dp(10), dp(8), dp(10), dp(8))
                pwdInput.background = ctx.getDrawable(R.drawable.bg_input)
                // Zero width with weight 1 lets the input take all the row width left over after
                // the save button.
                addView(pwdInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val save = Button(ctx).apply {
                    text = "保存"; isAllCaps = false; textSize = 13f
                    minWidth = 0; minimumWidth = 0
                    setPadding(dp(14), dp(8), dp(14), dp(8))
                    // Sends the trimmed text, so a blank or all-space entry arrives as an empty
                    // string. The field is not cleared here; callers use clearPasswordInput for
                    // that.
                    setOnClickListener { onPassword(pwdInput.text?.toString()?.trim().orEmpty()) }
                }
                addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
            }
            addView(row)
            addView(text(11f, muted).apply {
                this.text = "设置后，新进来的人要输入密码；已经在会里的人不受影响。"
                setPadding(0, dp(6), 0, 0)
            })

            // 会中成员
            addView(divider())
            addView(sectionTitle("会中成员"))
            addView(memberBox)
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so every view that build touches has to be
     * declared above this block or it would still be null here.
     */
    init {
        dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("会议设置")
            .setView(ScrollView(ctx).apply { isFillViewport = true; addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })
            .setNegativeButton("关闭", null)
            .create()
        // Filling content after create is fine because the dialog holds a reference to the same
        // content view.
        build()
    }

    private var suppressLock = false  // 抑制勾选触发回调：只用于 update()

    fun update(
        locked: Boolean,
        hasPassword: Boolean,
        waiting: List<JSONObject>,
        members: List<Pair<String, String>>   // (成员 id, 名字)
    ) {
        // Setting isChecked to the value it already has fires no listener, and a changed value
        // fires it while the flag is still true, so onLock is never called from here.
        suppressLock = true
        lockSwitch.isChecked = locked
        suppressLock = false
        // Only reports whether a password exists, and leaves the input field's text alone.
        pwdState.text = if (hasPassword) "已设置：新进入要输入密码" else "未设置：拿到会议号就能进"
        renderWaiting(waiting)
        renderMembers(members)
    }

    /** 清空密码输入框。 */
    fun clearPasswordInput() {
        pwdInput.setText("")
    }

    fun show(
        locked: Boolean,
        hasPassword: Boolean,
        waiting: List<JSONObject>,
        members: List<Pair<String, String>>
    ) {
        update(locked, hasPassword, waiting, members)
        // Repeated calls while the dialog is open only refresh its contents instead of stacking a
        // second window.
        if (!dialog.isShowing) dialog.show()
    }

    private fun renderWaiting(list: List<JSONObject>) {
        waitBox.removeAllViews()
        // For example, three entries show "3 人等待中", and an empty list shows "暂无" plus a
        // placeholder row.
        waitStatus.text = if (list.isEmpty()) "暂无" else "${list.size} 人等待中"
        if (list.isEmpty()) {
            waitBox.addView(text(12f, muted).apply {
                this.text = "还没有人等待进入"
                setPadding(0, dp(3), 0, dp(3))
            })
            return
        }
        list.forEach { p ->
            val waitId = p.optString("waitId")
            val name = p.optString("name").ifBlank { "访客" }
            val guest = p.optBoolean("guest")
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(5), 0, dp(5))
                addView(text(13f, ink).apply {
                    text = if (guest) "$name（访客）" else name
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val allow = Button(ctx).apply {
                    text = "允许"; isAllCaps = false; textSize = 12f; minWidth = 0; minimumWidth = 0
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                    // The row stays on screen after the click until the caller sends a new waiting
                    // list through update.
                    setOnClickListener { onJudge(waitId, true) }
                }
                val reject = Button(ctx).apply {
                    text = "拒绝"; isAllCaps = false; textSize = 12f; minWidth = 0; minimumWidth = 0
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                    setOnClickListener { onJudge(waitId, false) }
                }
                addView(allow); addView(reject)
            }
            waitBox.addView(row)
            // A divider follows every row, including the last one.
            waitBox.addView(divider())
        }
    }

    private fun renderMembers(members: List<Pair<String, String>>) {
        memberBox.removeAllViews()
        if (members.isEmpty()) {
            memberBox.addView(text(12f, muted).apply { this.text = "暂时只有你" })
            return
        }
        // Each Pair is destructured into member id and display name, and the id is captured per
        // row for its own kick action.
        members.forEach { (uid, name) ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(5), 0, dp(5))
                addView(text(13f, ink).apply {
                    // 名字为空时显示「参会者」
                    this.text = name.ifBlank { "参会者" }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val kick = Button(ctx).apply {
                    text = "移出"; isAllCaps = false; textSize = 12f; minWidth = 0; minimumWidth = 0
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                    setOnClickListener {
                        // Asks for confirmation first, and onKick fires only from the positive
                        // button; cancelling does nothing.
                        MaterialAlertDialogBuilder(ctx)
                            .setTitle("移出会议")
                            .setMessage("把「${name.ifBlank { "该成员" }}」移出会议？移出后 10 分钟内不能再进。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("移出") { _, _ -> onKick(uid) }
                            .show()
                    }
                }
                addView(kick)
            }
            memberBox.addView(row)
            memberBox.addView(divider())
        }
    }
}
