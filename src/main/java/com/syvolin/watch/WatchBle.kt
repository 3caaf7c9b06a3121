/*
 * Connects the phone to a BLE watch, swaps short JSON commands with it and pushes a notice picture
 * in chunks. attach must run before scanAndConnect, which connects to the first device whose name
 * matches. The GATT callbacks then run a fixed chain: discover services, enable STAT
 * notifications, request MTU, then ping and ask for steps. Writes run one at a time on the io
 * thread, each blocking until onCharacteristicWrite flags completion. STAT messages flow through
 * takeStat into steps, lastStat and the receipt queue, and every log call tells UI listeners on
 * the main thread to re-read the public fields.
 */
package com.syvolin.watch

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import java.util.UUID

/**
 * 共享BLE層：連線、收發JSON行、以及推送通知圖（mh/mc）。
 */
object WatchBle {
    /**
     * SVC serves both as a scan filter and for the service lookup after discovery; STAT carries
     * watch-to-phone messages and CMD takes writes.
     */
    val SVC  = UUID.fromString("a1a10001-5e11-4c11-9a11-7869616f7931") // 小一服務
    val STAT = UUID.fromString("a1a10002-5e11-4c11-9a11-7869616f7931") // 手錶狀態（通知）
    val CMD  = UUID.fromString("a1a10003-5e11-4c11-9a11-7869616f7931") // 手機下給手錶（寫入）
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * main runs listener callbacks and the scan timeout; io is a single thread, so queued writes
     * and notice sends never overlap.
     */
    private val main = Handler(Looper.getMainLooper())
    private val ioThread = HandlerThread("xy-ble").apply { start() }
    private val io = Handler(ioThread.looper)

    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var cmdChar: BluetoothGattCharacteristic? = null
    var connected = false
        private set

    var deviceName: String = ""
        private set
    var lastStat: String = ""
        private set
    var lastLog: String = "請先掃描手錶"
        private set
    var steps: Int = -1          // 手錶今日步數，-1＝還沒收到
        private set

    var inbox: String = "還沒有訊息"
        private set

    private val listeners = mutableListOf<() -> Unit>()
    /**
     * A function already in the list is not added twice, so removeListener needs that same
     * instance.
     */
    fun addListener(fn: () -> Unit) { if (fn !in listeners) listeners.add(fn) }
    fun removeListener(fn: () -> Unit) { listeners.remove(fn) }

    /**
     * These levels live only on the phone; nothing here reads them back from the watch, so they
     * start at 30 and 90 each run.
     */
    private var volume = 30
    private var bright = 90

    // ---- 對外動作（主執行緒呼叫即可，BLE 細節丟背景執行緒）----
    fun attach(context: Context) {
        // Until this runs adapter stays null, and scanAndConnect only logs that Bluetooth is off.
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    fun scanAndConnect(context: Context) {
        val ad = adapter
        if (ad == null || !ad.isEnabled) { log("請先打開手機藍牙"); return }
        log("掃描 SyvoLin-Watch…")
        val scanner = ad.bluetoothLeScanner
        if (scanner == null) { log("這支手機沒有低功耗藍牙"); return }
        // Android reports results that match any one of the filters; onScanResult then also
        // requires a name starting with "SyvoLin" or "AI-Watch", and skips unnamed devices.
        val filts = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(SVC)).build(),
            ScanFilter.Builder().setDeviceName("SyvoLin-Watch").build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val nm = result.device.name ?: return
                if (!nm.startsWith("SyvoLin") && !nm.startsWith("AI-Watch")) return
                // Stopping inside the callback means only the first matching device is connected.
                scanner.stopScan(this)
                log("找到 $nm，連線中")
                connect(context, result.device)
            }
            override fun onScanFailed(errorCode: Int) { log("掃描失敗 $errorCode") }
        }
        scanner.startScan(filts, settings, cb)
        // After 12 s the scan is stopped anyway; the exception is swallowed because stopScan may
        // throw once Bluetooth goes down.
        main.postDelayed({
            try { scanner.stopScan(cb) } catch (e: Exception) {}
            if (!connected) log("沒找到手錶，請確認錶上藍芽已開")
        }, 12000)
    }

    /** 傳通知到手錶上：手機端現畫一張圖再送過去。 */
    fun sendNotice(app: String, body: String) {
        // Blank fields fall back: sendNotice("", "") sends the placeholder as both title and body.
        val who = app.ifBlank { "訊息" }
        val text = body.ifBlank { who }
        io.post { sendNoticeNow(who, text) }
    }

    private fun connect(context: Context, dev: BluetoothDevice) {
        deviceName = dev.name ?: "SyvoLin-Watch"
        // 20 bytes is the default ATT payload; it stays until onMtuChanged reports a larger MTU.
        payload = 20
        gatt = dev.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> { connected = true; log("已連線，讀取服務"); g.discoverServices() }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connected = false; cmdChar = null; payload = 20; log("已斷線")
                        try { g.close() } catch (e: Exception) {}
                    }
                }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // If the service is missing, connected stays true but cmdChar stays null, so
                // writeNow refuses to send.
                val s = g.getService(SVC) ?: run { log("手錶沒有小一服務"); return }
                cmdChar = s.getCharacteristic(CMD)
                val st = s.getCharacteristic(STAT)
                // The MTU request waits for the descriptor write to finish so only one GATT
                // operation is pending; without STAT or its CCCD it is requested at once.
                if (st != null) {
                    g.setCharacteristicNotification(st, true)
                    val d = st.getDescriptor(CCCD)
                    if (d != null) { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
                    else g.requestMtu(247)
                } else g.requestMtu(247)
            }
            // The write status is ignored; MTU is requested even if enabling notifications failed.
            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) { g.requestMtu(247) }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // 3 bytes go to the ATT header, so an MTU of 247 gives a payload of 244; on
                // failure payload stays 20.
                if (status == BluetoothGatt.GATT_SUCCESS) payload = (mtu - 3).coerceAtLeast(20)
                log("可以控制手錶了")
                // 連上先 ping，再跟手錶要一次步數
                writeCmd("""{"t":"ping"}""")
                // Both writes queue on io, so the steps request starts only after the ping write
                // has finished or timed out.
                io.postDelayed({ writeCmd("""{"t":"steps"}""") }, 400)
            }
            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                if (ch.uuid == STAT) takeStat(ch.value)
            }
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                if (ch.uuid == STAT) takeStat(ch.value)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                // Any write completion, whatever its status, wakes the waiter in writeNow.
                synchronized(writeLock) { writeDone = true; writeLock.notifyAll() }
            }
        })
    }

    fun disconnect() {
        try { gatt?.disconnect(); gatt?.close() } catch (e: Exception) {}
        gatt = null; cmdChar = null; connected = false; deviceName = ""; payload = 20; log("已斷線")
    }

    /** 直接送一條 JSON 指令。 */
    fun writeCmd(json: String) { io.post { writeNow(json) } }

    fun vol(delta: Int) {
        // Clamped to 0..100, so 95 + 10 sends 100.
        volume = (volume + delta).coerceIn(0, 100)
        writeCmd("""{"t":"vol","n":$volume}""")
    }

    fun bright(delta: Int) {
        bright = (bright + delta).coerceIn(0, 100)
        writeCmd("""{"t":"bright","n":$bright}""")
    }

    // ---- 內部 ----
    private val writeLock = Object()
    private var writeDone = false
    private var payload = 20
    /** 板子回傳通知的「收據」。只有確定一段送到了，才肯送下一段。 */
    private val ackLock = Object()
    private val acks = ArrayDeque<String>()

    private fun writeNow(json: String): Boolean {
        val g = gatt; val ch = cmdChar
        if (g == null || ch == null || !connected) { log("還沒連上手錶"); return false }
        val data = json.toByteArray()
        // 上限是協商好的 MTU（payload）
        if (data.size > payload) { log("訊息太長"); return false }
        // Cleared before writing so a completion from an earlier write is not taken for this one.
        synchronized(writeLock) { writeDone = false }
        ch.value = data
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT   // 有回覆，確定送到
        // A false return means the stack did not queue the write, so there is nothing to wait for.
        if (!g.writeCharacteristic(ch)) return false
        synchronized(writeLock) {
            val deadline = System.currentTimeMillis() + 1500
            // 用時間判斷要不要繼續等，不怕虛假喚醒
            while (!writeDone && System.currentTimeMillis() < deadline) writeLock.wait(200)
            return writeDone
        }
    }

    /** 等到收據裡有一筆符合 pred，或超過 timeoutMs 為止。 */
    private fun awaitAck(pred: (String) -> Boolean, timeoutMs: Long): Boolean {
        // Receipts already queued are checked first, so one that arrived between the write and
        // this call still counts.
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(ackLock) {
            while (System.currentTimeMillis() < deadline) {
                if (acks.any(pred)) return true
                val wait = deadline - System.currentTimeMillis()
                if (wait <= 0) break
                ackLock.wait(wait)
            }
            return acks.any(pred)
        }
    }

    private fun sendNoticeNow(app: String, body: String) {
        if (!connected || cmdChar == null) { log("手錶未連線，沒送到"); return }
        // onMtuChanged 可能還沒回來：最多等兩秒，別拿 20 bytes 去切
        val mtuDeadline = System.currentTimeMillis() + 2000
        // Polls every 40 ms for up to 2 s; an interrupt abandons the send.
        while (payload < 80 && System.currentTimeMillis() < mtuDeadline) {
            try { Thread.sleep(40) } catch (e: InterruptedException) { return }
        }
        if (payload < 80) { log("藍牙傳輸太小，無法送訊息"); return }

        val pic = NoticePic.pack(app, body)
        val overhead = 40                               // mc 框殼約 40 bytes
        // Base64 makes 4 characters from every 3 bytes: payload 244 gives 204 / 4 * 3 = 153,
        // capped to 150, and payload 80 gives 30.
        var c = (payload - overhead) / 4 * 3            // 每段 base64 前的原始位元組數，最多 150
        if (c > 150) c = 150
        if (c < 12) { log("藍牙傳輸太小，無法送訊息"); return }

        // 先用 mh 報圖的寬高與總長，再用 mc 依位元組偏移 o 一段段送 base64，每段都等收據
        val head = """{"t":"mh","w":${pic.w},"h":${pic.h},"z":${pic.bytes.size}}"""
        // Emptied before each write so only receipts for this step can match.
        synchronized(ackLock) { acks.clear() }
        if (!writeNow(head) ||
            !awaitAck({ it.contains("\"k\":\"mh\"") && it.contains("\"ok\"") }, 1200)) {
            log("手錶沒有接下這則訊息"); return
        }

        var o = 0
        while (o < pic.bytes.size) {
            val n = minOf(c, pic.bytes.size - o)
            val b64 = Base64.encodeToString(pic.bytes.copyOfRange(o, o + n), Base64.NO_WRAP)
            val chunk = """{"t":"mc","o":$o,"d":"$b64"}"""
            synchronized(ackLock) { acks.clear() }
            // The receipt must echo this chunk's offset; with c = 150 the second chunk needs
            // "o":150.
            val want = "\"o\":$o"
            if (!writeNow(chunk) ||
                !awaitAck({ it.contains("\"k\":\"mc\"") && it.contains("\"ok\"") && it.contains(want) }, 1200)) {
                log("訊息送到一半中斷"); return
            }
            o += n
        }
        // The inbox records the notice only after every chunk was acknowledged.
        remember("$app  $body")
    }

    private fun takeStat(bytes: ByteArray?) {
        if (bytes == null) return
        lastStat = String(bytes)
        // 手錶推上來的步數
        if (lastStat.contains("\"steps\"")) {
            // Reads the digits after the first "n": key: {"t":"steps","n":4521} sets steps to
            // 4521, and a non-digit right after the colon leaves steps unchanged.
            val i = lastStat.indexOf("\"n\":")
            if (i >= 0) lastStat.substring(i + 4).takeWhile { it.isDigit() }.toIntOrNull()?.let { steps = it }
        }
        // 收據：只留最近 8 筆，並叫醒等收據的人
        synchronized(ackLock) { acks.addLast(lastStat); while (acks.size > 8) acks.removeFirst(); ackLock.notifyAll() }
        // mc 的收據太多，不顯示
        if (!lastStat.contains("\"k\":\"mc\"")) log("手錶 $lastStat")
    }

    private fun remember(line: String) {
        // The newest line goes first, the placeholder is dropped and at most 6 non-blank lines
        // remain.
        val clean = line.replace('\n', ' ').trim()
        val next = (clean + "\n" + inbox.lineSequence().filter { it != "還沒有訊息" }.joinToString("\n"))
            .lineSequence().filter { it.isNotBlank() }.take(6).joinToString("\n")
        inbox = next.ifBlank { "還沒有訊息" }
        log("已送到手錶")
    }

    /**
     * lastLog is set on the calling thread, while listeners run later on the main thread over a
     * copy of the list, so a listener may remove itself.
     */
    private fun log(msg: String) { lastLog = msg; main.post { listeners.toList().forEach { it() } } }
}
