package com.syvolin.watch

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

/** 主畫面：手錶名稱、狀態、掃描／斷線，以及控制與通知兩頁的入口。 */
class MainActivity : Activity() {
    private lateinit var deviceName: TextView
    private lateinit var status: TextView
    private lateinit var scan: Button
    private lateinit var log: TextView
    private val refresh = { show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        deviceName = findViewById(R.id.deviceName)
        status = findViewById(R.id.status)
        scan = findViewById(R.id.scan)
        log = findViewById(R.id.log)
        scan.setOnClickListener {
            if (WatchBle.connected) startWatchService("off")
            else if (!askBlePerms(log)) startWatchService("scan")
        }
        findViewById<View>(R.id.rowControl).setOnClickListener { startActivity(Intent(this, ControlActivity::class.java)) }
        findViewById<View>(R.id.rowNotice).setOnClickListener { startActivity(Intent(this, NoticeActivity::class.java)) }
        WatchBle.addListener(refresh)
        show()
    }

    override fun onDestroy() { WatchBle.removeListener(refresh); super.onDestroy() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 8 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startWatchService("scan")
        }
    }

    private fun show() {
        deviceName.text = WatchBle.deviceName.ifBlank { "尚未連線" }
        status.text = WatchBle.lastStat
        log.text = WatchBle.lastLog
        scan.text = if (WatchBle.connected) "中斷連線" else "掃描手錶"
    }
}
