/*
 * Stand-in for the watch, a BLE device that can't be had here. Under Robolectric's BLE shadows it is in range
 * as "SyvoLin-Watch" with service SVC, serves STAT (notify, with its CCCD) and CMD (write), connects a moment
 * after connectGatt as a real link does, and answers each command on STAT: mh and mc receipts (copying each
 * chunk at its offset), its count to steps, a plain receipt to the rest. push() sends a status of its own.
 */
package com.syvolin.watch

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Collections
import java.util.UUID

class StandInWatch(context: Context) {
    val steps = 4321
    /** Every command written to CMD, oldest first. */
    val got: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var picW = 0
    var picH = 0
    /** The last picture whose last chunk arrived. */
    var picture: ByteArray? = null
    private var buf = ByteArray(0)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    private val cccd = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)
    private val stat = BluetoothGattCharacteristic(WatchBle.STAT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val cmd = BluetoothGattCharacteristic(WatchBle.CMD, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
    private val service = BluetoothGattService(WatchBle.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    init {
        stat.addDescriptor(cccd); service.addCharacteristic(stat); service.addCharacteristic(cmd)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice("A1:A1:00:00:00:01")
        shadowOf(dev).setName("SyvoLin-Watch")
        shadowOf(dev).setGattConnectionInterceptor { serve(it, dev.address) }
        val name = "SyvoLin-Watch".toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(WatchBle.SVC.leastSignificantBits).putLong(WatchBle.SVC.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name + byteArrayOf(17, 0x07) + uuid)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dev, record, -50, 0L))
    }

    private fun serve(g: BluetoothGatt, address: String) {
        val shadow = shadowOf(g)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(stat)
        val app = shadow.gattCallback
        gatt = g
        this.app = app
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, ch, status)
                push(answer(String(ch.value)))
            }
        }
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    /** Notifies a status on STAT, once the app has enabled notifications. */
    fun push(status: String) {
        if (!cccd.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        stat.value = status.toByteArray()
        app?.onCharacteristicChanged(gatt, stat)
    }

    private fun answer(json: String): String {
        got += json
        val c = JSONObject(json)
        return when (val t = c.getString("t")) {
            "mh" -> { buf = ByteArray(c.getInt("z")); picW = c.getInt("w"); picH = c.getInt("h"); """{"k":"mh","ok":1}""" }
            "mc" -> {
                val o = c.getInt("o")
                val d = Base64.getDecoder().decode(c.getString("d"))
                d.copyInto(buf, o)
                if (o + d.size == buf.size) picture = buf.copyOf()
                """{"k":"mc","o":$o,"ok":1}"""
            }
            "steps" -> """{"t":"steps","n":$steps}"""
            else -> """{"k":"$t","ok":1}"""
        }
    }
}
