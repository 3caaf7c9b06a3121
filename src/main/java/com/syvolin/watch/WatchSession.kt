/*
 * Two UI helpers: one starts WatchService in the foreground with an action that its onStartCommand
 * reads, and the other requests only the runtime permissions still missing before a BLE scan.
 */
package com.syvolin.watch

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** 啟用服務並可選立即掃描連線。 */
fun Context.startWatchService(action: String) {
    startForegroundService(Intent(this, WatchService::class.java).setAction(action))
}

/** 要求通知＋藍牙執行期權限。回傳 true 表示已發出請求。 */
fun Activity.askBlePerms(log: TextView): Boolean {
    val ask = mutableListOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ask += Manifest.permission.BLUETOOTH_SCAN
        ask += Manifest.permission.BLUETOOTH_CONNECT
    } else {
        ask += Manifest.permission.ACCESS_FINE_LOCATION  // Android 12 以下掃 BLE 需定位
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ask += Manifest.permission.POST_NOTIFICATIONS
    // Only permissions not yet granted are requested. When none are missing, it returns false and
    // the caller can scan immediately.
    val miss = ask.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    if (miss.isEmpty()) return false
    // The user's answer arrives in the activity's permission-result callback under request code 8.
    ActivityCompat.requestPermissions(this, miss.toTypedArray(), 8)
    log.text = "請允許藍牙權限後再掃描"
    return true
}
