package com.syvolin.watch

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

/** 控制頁：每個按鈕送一條指令給手錶。 */
class ControlActivity : Activity() {
    private lateinit var steps: TextView
    private val refresh = { show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        // 按鈕的 id 就是指令名稱
        for (id in listOf(R.id.back, R.id.wake, R.id.inbox, R.id.flash, R.id.fwd, R.id.steps)) {
            findViewById<View>(id).setOnClickListener { WatchBle.writeCmd("""{"t":"${resources.getResourceEntryName(id)}"}""") }
        }
        findViewById<View>(R.id.brightDown).setOnClickListener { WatchBle.bright(-10) }
        findViewById<View>(R.id.brightUp).setOnClickListener { WatchBle.bright(+10) }
        findViewById<View>(R.id.volDown).setOnClickListener { WatchBle.vol(-10) }
        findViewById<View>(R.id.volUp).setOnClickListener { WatchBle.vol(+10) }
        steps = findViewById(R.id.steps)
        WatchBle.addListener(refresh)
        show()
    }

    override fun onDestroy() { WatchBle.removeListener(refresh); super.onDestroy() }

    private fun show() {
        steps.text = "今日步數 ${if (WatchBle.steps < 0) "-" else WatchBle.steps}"
    }
}
