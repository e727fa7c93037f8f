package com.quavinia.thadmin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (start.sh): runs the app from its launcher entry, or from the mu:// link in
 * -Dstart.link, against the stand-in server for -Dstart.seconds, and prints what the screen shows.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        Phone.server(); Phone.grant()
        val link = System.getProperty("start.link").orEmpty()
        val pm = Phone.app.packageManager
        val intent = if (link.isBlank()) pm.getLaunchIntentForPackage(Phone.app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(Phone.app.packageName).also {
            val info = pm.resolveActivity(it, 0)!!.activityInfo
            it.setClassName(info.packageName, info.name)
        }
        val stack = mutableListOf<Activity>(Phone.launch(intent))
        var shown = ""; var toasts = 0
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "8").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Phone.run(200)
            stack.toList().forEach { a -> Phone.follow<Activity>(a)?.let { stack += it } }
            stack.removeAll { it.isFinishing || it.isDestroyed }
            val top = stack.lastOrNull() ?: break
            Phone.toasts().drop(toasts).forEach { println("[toast] $it"); toasts++ }
            val now = Phone.screen(top)
            if (now != shown) { println(now); shown = now }
        }
    }
}
