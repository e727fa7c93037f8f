/*
 * A foreground service that keeps a call alive in the background by posting an ongoing
 * notification for the meeting number. The companion functions start, startForProjection and stop
 * are the entry points. launch passes the meeting number and a projection flag as extras and
 * starts the service in the foreground. onStartCommand recreates the low-importance channel on
 * each start, builds a notification whose tap brings the existing CallActivity back to the front,
 * and calls startForeground. In projection mode on Android Q or later it declares the
 * mediaProjection type and then broadcasts ACTION_PROJECTION_READY within this package. Screen
 * capture should begin only after that broadcast.
 */
package com.quavinia.thadmin.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quavinia.thadmin.R
import com.quavinia.thadmin.ui.CallActivity

/** 通话前台服务：挂「通话进行中」通知，让通话切到后台也不被回收；投屏前以 mediaProjection 类型启动。 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val no = intent?.getStringExtra(EXTRA_NO).orEmpty()
        // A null intent gives an empty meeting number and a plain, non-projection call.
        val projection = intent?.getBooleanExtra(EXTRA_PROJECTION, false) == true
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "通话", NotificationManager.IMPORTANCE_LOW))
        // 点通知回到已有的通话页
        val back = PendingIntent.getActivity(
            this, 0,
            Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle("通话进行中")
            .setContentText("会议号 $no")
            .setContentIntent(back)
            .setOngoing(true)
            .build()
        // Below Android Q the projection flag is ignored, and no ready broadcast is sent.
        if (projection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            // 服务已按投屏类型前台化，通知通话页可以开始采集屏幕
            sendBroadcast(Intent(ACTION_PROJECTION_READY).setPackage(packageName))
        } else {
            startForeground(NOTIFY_ID, n)
        }
        // If the process is killed, the system does not recreate this service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the ongoing notification as the service goes away.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val ACTION_PROJECTION_READY = "com.quavinia.thadmin.PROJECTION_READY"
        private const val CHANNEL = "call"
        private const val NOTIFY_ID = 17
        private const val EXTRA_NO = "no"
        private const val EXTRA_PROJECTION = "projection"

        fun start(c: Context, no: String) = launch(c, no, false)

        fun startForProjection(c: Context, no: String) = launch(c, no, true)

        fun stop(c: Context) { c.stopService(Intent(c, CallService::class.java)) }

        /**
         * The same path serves a first start and later restarts, so a later startForProjection
         * upgrades a running plain call to the projection type.
         */
        private fun launch(c: Context, no: String, projection: Boolean) {
            val i = Intent(c, CallService::class.java).putExtra(EXTRA_NO, no).putExtra(EXTRA_PROJECTION, projection)
            ContextCompat.startForegroundService(c, i)
        }
    }
}
