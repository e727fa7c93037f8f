/*
 * Saves a plain-text report of the latest uncaught exception, and separately of the latest caught
 * one passed to note(), in the app's files directory. Each write overwrites the previous file.
 * install() puts a recording handler in front of the earlier default handler. last() and clear()
 * read and delete the crash report, and return quietly if App.instance or the file access fails.
 */
package com.quavinia.thadmin.core

import android.os.Build
import com.quavinia.thadmin.App
import com.quavinia.thadmin.BuildConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 全局崩溃捕获：把未捕获异常的堆栈记落本地。 */
object CrashHandler {
    private const val FILE = "last_crash.txt"
    /**
     * Character cap: write() applies it to the whole report including the header, while note()
     * applies it only to the stack trace.
     */
    private const val KEEP = 12_000  // 写入内容的截断长度

    fun install() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { write(t, e) }   // 记录绝不能因记录失败而二抛，吞掉自身异常
            // Delegating after the write keeps the earlier handler's behaviour; with no earlier
            // handler, handling ends here.
            prev?.uncaughtException(t, e)
        }
    }

    private fun write(t: Thread, e: Throwable) {
        val ctx = App.instance
        val sw = java.io.StringWriter()
        e.printStackTrace(java.io.PrintWriter(sw))
        val sb = StringBuilder().apply {
            append("时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())).append('\n')
            append("版本：${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").append('\n')
            append("设备：${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})").append('\n')
            append("线程：${t.name}").append('\n')
            // Only a thread literally named "main" is labelled the main thread; any other name,
            // even a renamed UI thread, counts as a background thread.
            append("进程：${if (t.name == "main") "主线程" else "后台线程"}").append('\n')
            append('\n')
            append(sw.toString())
        }
        java.io.File(ctx.filesDir, FILE).writeText(sb.toString().take(KEEP))
    }

    /** 读取最近一次崩溃记录，无则 null。 */
    fun last(): String? {
        val ctx = runCatching { App.instance }.getOrNull() ?: return null
        val f = java.io.File(ctx.filesDir, FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    fun clear() {
        val ctx = runCatching { App.instance }.getOrNull() ?: return
        runCatching { java.io.File(ctx.filesDir, FILE).delete() }
    }

    /** 把已被捕获的异常记到 last_error.txt。不抛。 */
    fun note(tag: String, e: Throwable) {
        val ctx = runCatching { App.instance }.getOrNull() ?: return
        runCatching {
            val sw = java.io.StringWriter()
            e.printStackTrace(java.io.PrintWriter(sw))
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
            java.io.File(ctx.filesDir, "last_error.txt").writeText(
                "时间：$ts\n位置：$tag\n\n${sw.toString().take(KEEP)}"
            )
        }
    }
}
