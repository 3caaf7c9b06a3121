/*
 * Keeps the watch connection held by WatchBle alive in a foreground service and mirrors
 * WatchBle.lastLog into a single notification with id 1. onCreate attaches WatchBle, enters the
 * foreground with that notification, then registers onBle. onStartCommand handles the "scan" and
 * "off" actions, and onDestroy unregisters the listener.
 */
package com.syvolin.watch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * 前景服務：常駐手錶連線，App 退到背景也不斷。通知欄顯示狀態。
 */
class WatchService : Service() {

    private val binder = Binder()
    /**
     * Each WatchBle event reposts under id 1, so the foreground notification is replaced rather
     * than a new one added.
     */
    private val onBle = {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(1, note(WatchBle.lastLog))
    }
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        WatchBle.attach(this)
        val n = note(WatchBle.lastLog)
        // On Android 14 and later, the three-argument form declares the connected-device
        // foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(1, n)
        WatchBle.addListener(onBle)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "scan" -> WatchBle.scanAndConnect(this)
            "off" -> {
                WatchBle.disconnect(); WatchBle.removeListener(onBle); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            }
        }
        // START_STICKY has the system recreate the service after it is killed. The restart
        // delivers a null intent, which matches neither action.
        return START_STICKY
    }

    private fun note(text: String): Notification {
        val id = "xy_watch"
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Calling this on every update reuses the existing channel with the same id.
        mgr.createNotificationChannel(NotificationChannel(id, "小一手錶", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, id)
            .setSmallIcon(R.drawable.ic_watch)
            .setContentTitle(if (WatchBle.connected) "已連線 ${WatchBle.deviceName}" else "小一手錶")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() { WatchBle.removeListener(onBle); super.onDestroy() }
}
