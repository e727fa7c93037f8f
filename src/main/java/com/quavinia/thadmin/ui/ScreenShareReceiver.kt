/*
 * Runs the given Runnable for every broadcast received and ignores the intent's contents.
 */
package com.quavinia.thadmin.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenShareReceiver internal constructor(private val onOpen: Runnable) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = onOpen.run()
}
