/*
 * Persists a marker for the ongoing call in private SharedPreferences, so that a later process can
 * spot a call that ended without leave. enter writes the start time and pid, and leave removes
 * both. abnormal reports the start time only when the marker came from another pid.
 */
package com.quavinia.thadmin.core

import android.content.Context
import android.os.Process

/**
 * 通话守护：进会时记下开始时间与进程号，正常离会时删掉。
 * 下次启动时仍留着、且不是本进程留下的记录，说明上次通话没走到离会（进程被杀或崩溃）。
 */
object CallGuard {
    private const val FILE = "th_call_guard"
    private const val KEY_AT = "started_at"
    private const val KEY_PID = "pid"

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun enter(c: Context) {
        sp(c).edit().putLong(KEY_AT, System.currentTimeMillis()).putInt(KEY_PID, Process.myPid()).apply()
    }

    fun leave(c: Context) {
        sp(c).edit().remove(KEY_AT).remove(KEY_PID).apply()
    }

    /** 上次异常结束的通话开始时间；没有遗留记录或通话仍在本进程进行时为 null。 */
    fun abnormal(c: Context): Long? {
        val s = sp(c)
        if (!s.contains(KEY_AT) || s.getInt(KEY_PID, -1) == Process.myPid()) return null
        return s.getLong(KEY_AT, 0L)
    }
}
