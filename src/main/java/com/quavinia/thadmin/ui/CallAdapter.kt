/*
 * Binds meetings to rows that show the number and a subtitle joined with " · ". Depending on the
 * live flag fixed at construction, each row shows either live controls or an ended/canceled badge.
 * submit replaces the whole list and redraws every row, and clicks hand the bound meeting to
 * onClick.
 */
package com.quavinia.thadmin.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.ThMeeting
import com.quavinia.thadmin.databinding.ItemCallBinding

/** 直播 / 回放两页共用的会议列表(直播带在线人数+入会, 回放带状态徽章)。 */
class CallAdapter(
    private val live: Boolean,
    private val onClick: (ThMeeting) -> Unit,
) : RecyclerView.Adapter<CallAdapter.VH>() {
    private val items = ArrayList<ThMeeting>()

    /**
     * The entries are copied into items, so later changes to the caller's list only show after the
     * next submit.
     */
    fun submit(list: List<ThMeeting>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemCallBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    // "yyyy-MM-ddTHH:mm..." 形 → "MM-dd HH:mm"(解析失败则空)
    private fun fmtTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching { iso.substring(0, 10).substring(5) + " " + iso.substring(11, 16) }.getOrDefault("")
    }

    inner class VH(private val b: ItemCallBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(m: ThMeeting) {
            b.no.text = m.no
            // startedAt takes priority over createdAt. A blank result becomes null so that
            // filterNotNull drops it from the subtitle.
            val time = fmtTime(m.startedAt ?: m.createdAt).ifBlank { null }
            b.sub.text = if (live) listOf(m.title, "${m.liveCount} 人在线", time).filterNotNull().joinToString(" · ")
            else listOf(m.title, time).filterNotNull().joinToString(" · ")

            b.liveDot.isVisible = live
            b.enterBtn.isVisible = live
            b.badge.isVisible = !live
            if (!live) {
                // 已结束 / 已取消: 取消=灰, 结束=红
                val canceled = m.status == "canceled"
                b.badge.text = if (canceled) "已取消" else "已结束"
                b.badge.setBackgroundResource(if (canceled) R.drawable.bg_badge_ended else R.drawable.bg_badge_live)
                b.badge.setTextColor(if (canceled) 0xFF6F7783.toInt() else 0xFFE5484D.toInt())
            }

            // 入会按钮; 直播时整行也可点入会
            b.enterBtn.setOnClickListener { onClick(m) }
            // In replay mode the row ignores clicks and the enter button is hidden, so onClick is
            // reached only for live rows.
            b.root.setOnClickListener { if (live) onClick(m) }
        }
    }
}
