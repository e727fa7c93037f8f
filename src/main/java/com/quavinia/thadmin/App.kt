/*
 * Keeps the running Application reachable through App.instance and installs CrashHandler once when
 * the process starts.
 */
package com.quavinia.thadmin

import android.app.Application
import com.quavinia.thadmin.core.CrashHandler

/** 应用入口：记下全局实例并装上崩溃捕获。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        CrashHandler.install()
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
