/*
 * The start: runs the app in Robolectric, its host, with the stand-in watch in range. Not a test (its name
 * matches no surefire pattern): README's start command runs it. It launches MainActivity, taps scan as a user
 * would, prints the texts the screen shows and writes a PNG of its window to target/main-screen.png.
 * Host plays Android's part: it creates WatchService from the intents the app starts and runs the main loop.
 */
package com.syvolin.watch

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

class Host(val app: Application = RuntimeEnvironment.getApplication()) {
    var service: ServiceController<WatchService>? = null

    /** Hands each intent that the app started to WatchService: creates it if not running, destroys it once stopped. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            service = running?.withIntent(intent)?.startCommand(0, 2)
                ?: Robolectric.buildService(WatchService::class.java, intent).create().startCommand(0, 1)
            if (shadowOf(service!!.get()).isStoppedBySelf) service!!.destroy()
        }
    }

    /** Runs the main loop, its clock and the BLE thread until done() holds, for up to 20 s. */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        host.grantAll()
        StandInWatch(host.app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.scan).performClick()
        host.deliver()
        host.runUntil { WatchBle.steps >= 0 }
        for (id in listOf(R.id.deviceName, R.id.status, R.id.scan, R.id.log, R.id.rowControl, R.id.rowNotice)) {
            println(main.findViewById<TextView>(id).text)
        }
        val root = main.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: target/main-screen.png")
    }
}
