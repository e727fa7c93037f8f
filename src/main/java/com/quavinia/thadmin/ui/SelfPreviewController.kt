/*
 * Runs a floating local preview box inside a parent layout, which the user can long-press to drag,
 * hide with a corner × button, and bring back through a separate restore label. Two flags decide
 * whether it shows: the caller's wish, set through show(), and the user's hide choice.
 * applyVisibility() combines them every time either one changes. A hidden box is made transparent
 * and pushed outside the parent, keeping its last position for when it returns. Parent layout
 * changes keep the box in bounds or off-screen, and close() stops pending callbacks and detaches
 * the listeners.
 */
package com.quavinia.thadmin.ui

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.quavinia.thadmin.core.ChatPolicy

class SelfPreviewController(private val box: ViewGroup, private val parent: ViewGroup, private val hud: View, private val controls: View, private val restore: TextView) {
    private val main = Handler(Looper.getMainLooper()); private val density = box.resources.displayMetrics.density; private val margin = 8 * density
    /**
     * The box is visible only when desired && !hidden; rendered remembers the outcome of the last
     * applyVisibility() call, so position saving and restoring happen only on a real change.
     */
    private var desired = false; private var hidden = false; private var dragging = false; private var rendered = false; private var moved = false
    private var savedX: Float? = null; private var savedY: Float? = null
    private var touchX = 0f; private var touchY = 0f; private var startX = 0f; private var startY = 0f
    /**
     * Runs after the long-press timeout unless an early move or release cancelled it; it then
     * starts dragging and stops the parent from taking over the gesture.
     */
    private val longPress = Runnable { if (desired && !hidden) { dragging = true; box.parent.requestDisallowInterceptTouchEvent(true); box.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); box.contentDescription = "本地预览，正在拖动" } }
    private val hide = TextView(box.context).apply { text = "×"; textSize = 20f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setBackgroundColor(0x77000000); contentDescription = "隐藏本地预览，不关闭摄像头"; setOnClickListener { hidden = true; applyVisibility() } }
    /**
     * A parent resize can move the valid area, so a visible box is clamped again and a hidden one
     * is pushed outside the new size.
     */
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> if (desired && !hidden) clamp() else moveOutsideWindow() }
    /**
     * The hide button is attached only when the box's first child is a FrameLayout; otherwise no ×
     * button appears.
     */
    init {
        (box.getChildAt(0) as? FrameLayout)?.addView(hide, FrameLayout.LayoutParams((44 * density).toInt(), (44 * density).toInt(), Gravity.TOP or Gravity.END))
        box.contentDescription = "本地预览，长按拖动，右上角可隐藏"
        box.setOnTouchListener { _, e ->
            if (!desired || hidden) return@setOnTouchListener false
            when (e.actionMasked) {
                // Raw screen coordinates are used so the deltas stay correct while the box itself
                // moves under the finger.
                MotionEvent.ACTION_DOWN -> { touchX = e.rawX; touchY = e.rawY; startX = box.x; startY = box.y; moved = false; dragging = false; main.postDelayed(longPress, android.view.ViewConfiguration.getLongPressTimeout().toLong()) }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - touchX; val dy = e.rawY - touchY
                    // For example, startX 100 and dx 30 put the box at x 130, which is then
                    // clamped. Before dragging starts, moving past the touch slop cancels the long
                    // press.
                    if (dragging) { box.x = startX + dx; box.y = startY + dy; moved = true; clamp() } else if (kotlin.math.hypot(dx, dy) > android.view.ViewConfiguration.get(box.context).scaledTouchSlop) { main.removeCallbacks(longPress); moved = true }
                }
                // A click fires only for an ACTION_UP with no drag and no slop-exceeding move;
                // ACTION_CANCEL never clicks.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { main.removeCallbacks(longPress); box.parent.requestDisallowInterceptTouchEvent(false); if (!dragging && !moved && e.actionMasked == MotionEvent.ACTION_UP) box.performClick(); dragging = false; box.contentDescription = "本地预览，长按拖动，右上角可隐藏" }
            }; true
        }
        // Clamping is posted so it runs after the layout pass that follows showing the box again.
        restore.text = "显示小窗"; restore.contentDescription = "恢复本地预览"; restore.setOnClickListener { hidden = false; applyVisibility(); box.post { clamp() } }; restore.visibility = TextView.GONE
        parent.addOnLayoutChangeListener(layoutListener); applyVisibility()
    }
    fun show(show: Boolean) { desired = show; applyVisibility() }
    private fun applyVisibility() {
        val visible = desired && !hidden
        if (!visible) {
            // The position is saved only from a laid-out, visible box, so off-screen coordinates
            // are never stored.
            if (rendered && box.width > 0) { savedX = box.x; savedY = box.y }
            // Hidden by transparency and by moving it outside the window,
            // not by changing its layout visibility.
            box.alpha = 0f; moveOutsideWindow()
        } else {
            if (!rendered && savedX != null && savedY != null) { box.x = savedX!!; box.y = savedY!! }
            else if (!rendered) { box.translationX = 0f; box.translationY = 0f }
            // The state is checked again because show() or the hide button may change it before
            // the posted clamp runs.
            box.alpha = 1f; box.post { if (desired && !hidden) clamp() }
        }
        rendered = visible; box.isClickable = visible; box.isEnabled = visible; box.importantForAccessibility = if (visible) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        hide.visibility = if (visible) TextView.VISIBLE else TextView.INVISIBLE
        restore.visibility = if (desired && hidden) TextView.VISIBLE else TextView.GONE
    }
    private fun moveOutsideWindow() {
        // For example, with parent width 1080, box width 300 and density 2, the margin is 16 and x
        // becomes -1096; the 1 keeps this negative before layout.
        val outside = -maxOf(parent.width, box.width, 1).toFloat() - margin
        val outsideY = -maxOf(parent.height, box.height, 1).toFloat() - margin
        box.x = outside; box.y = outsideY
    }
    private fun clamp() {
        if (parent.width == 0 || box.width == 0) return
        // The box goes below the hud view. The lower limit is the top of the controls view when
        // that lies below the top limit, otherwise the parent's height, minus the margin.
        val top = maxOf(margin, hud.bottom + margin); val bottom = (if (controls.top > top) controls.top else parent.height) - margin
        box.x = ChatPolicy.clamp(box.x, margin, parent.width - box.width - margin); box.y = ChatPolicy.clamp(box.y, top, bottom - box.height)
    }
    /**
     * Clears everything posted to this controller's own handler, such as a pending long press.
     */
    fun close() { main.removeCallbacksAndMessages(null); parent.removeOnLayoutChangeListener(layoutListener); box.setOnTouchListener(null) }
}
