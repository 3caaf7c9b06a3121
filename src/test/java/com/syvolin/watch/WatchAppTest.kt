package com.syvolin.watch

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchAppTest {
    private lateinit var host: Host
    private lateinit var watch: StandInWatch

    @Before
    fun setUp() {
        if (WatchBle.connected) WatchBle.disconnect()
        host = Host()
        watch = StandInWatch(host.app)
    }

    @After
    fun tearDown() { host.service?.destroy() }

    private inline fun <reified A : Activity> open(): A = Robolectric.buildActivity(A::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int, times: Int = 1) = repeat(times) { findViewById<View>(id).performClick() }

    private fun connect(): MainActivity {
        host.grantAll()
        val main = open<MainActivity>()
        main.tap(R.id.scan)
        host.deliver()
        assertTrue(host.runUntil { """{"t":"steps"}""" in watch.got })
        return main
    }

    @Test
    fun mainShowsWatchBleAndItsRowsOpenTheScreens() {
        val main = open<MainActivity>()
        assertEquals(WatchBle.lastLog, main.text(R.id.log))
        assertEquals("掃描手錶", main.text(R.id.scan))
        main.tap(R.id.rowControl)
        assertEquals(ControlActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.tap(R.id.rowNotice)
        assertEquals(NoticeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun scanConnectsPingsAndShowsTheWatchsSteps() {
        val main = connect()
        assertEquals("SyvoLin-Watch", main.text(R.id.deviceName))
        assertEquals("中斷連線", main.text(R.id.scan))
        assertEquals(listOf("""{"t":"ping"}""", """{"t":"steps"}"""), watch.got)
        assertEquals("今日步數 4321", open<ControlActivity>().text(R.id.steps))
    }

    @Test
    fun scanWithoutPermissionsAsksAndScansOnlyOnceAllAreGranted() {
        val main = open<MainActivity>()
        main.tap(R.id.scan)
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(8, ask.requestCode)
        assertEquals("請允許藍牙權限後再掃描", main.text(R.id.log))
        assertNull(shadowOf(host.app).peekNextStartedService())
        val perms = ask.requestedPermissions
        main.onRequestPermissionsResult(8, perms, IntArray(perms.size) { if (it == 0) -1 else 0 })
        assertNull(shadowOf(host.app).peekNextStartedService())
        host.grantAll()
        main.onRequestPermissionsResult(8, perms, IntArray(perms.size))
        host.deliver()
        assertTrue(host.runUntil { WatchBle.connected })
    }

    @Test
    fun tappingScanWhileConnectedDisconnectsAndStopsTheService() {
        val main = connect()
        main.tap(R.id.scan)
        assertEquals("off", shadowOf(host.app).peekNextStartedService().action)
        host.deliver()
        assertFalse(WatchBle.connected)
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        assertTrue(host.runUntil { main.text(R.id.scan) == "掃描手錶" })
        assertNull(shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(1))
    }

    @Test
    fun serviceNotificationFollowsTheStatusAndOpensMain() {
        connect()
        assertEquals(1, shadowOf(host.service!!.get()).lastForegroundNotificationId)
        val n = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("已連線 SyvoLin-Watch", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(WatchBle.lastLog, n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun controlButtonsReachTheWatchAndLevelsStopAtTheEnds() {
        connect()
        val control = open<ControlActivity>()
        listOf(R.id.back, R.id.wake, R.id.inbox, R.id.flash, R.id.fwd, R.id.steps).forEach { control.tap(it) }
        control.tap(R.id.volUp, 11); control.tap(R.id.brightDown, 11)
        control.tap(R.id.volDown, 11); control.tap(R.id.brightUp, 11)
        assertTrue(host.runUntil { watch.got.size == 52 })
        val sent = watch.got.drop(2)
        assertEquals(listOf("back", "wake", "inbox", "flash", "fwd", "steps").map { """{"t":"$it"}""" }, sent.take(6))
        // 11 taps from anywhere in 0..100 end at the bound.
        assertEquals(listOf("vol" to 100, "bright" to 0, "vol" to 0, "bright" to 100).map { (t, n) -> """{"t":"$t","n":$n}""" },
            listOf(16, 27, 38, 49).map { sent[it] })
    }

    @Test
    fun testNoticeArrivesAsThePackedPictureAndTopsTheInbox() {
        connect()
        val notice = open<NoticeActivity>()
        notice.tap(R.id.testMsg)
        assertTrue(host.runUntil { notice.text(R.id.inbox).startsWith("小一手錶  這是一則測試訊息") })
        val pic = NoticePic.pack("小一手錶", "這是一則測試訊息")
        assertEquals(listOf(pic.w, pic.h), listOf(watch.picW, watch.picH))
        assertArrayEquals(pic.bytes, watch.picture)
        assertTrue(pic.bytes.any { it != 0.toByte() })
        notice.tap(R.id.allowNotice)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(notice).nextStartedActivity.action)
    }

    @Test
    fun noticeWhileNotConnectedSaysSoAndSendsNothing() {
        open<NoticeActivity>().tap(R.id.testMsg)
        assertTrue(host.runUntil { WatchBle.lastLog == "手錶未連線，沒送到" })
        assertTrue(watch.got.isEmpty())
    }

    @Test
    fun otherAppsNotificationsReachTheWatchButItsOwnDoNot() {
        connect()
        val chat = "com.example.chat"
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = chat
            applicationInfo = ApplicationInfo().apply { packageName = chat; nonLocalizedLabel = "Chat" }
        })
        val listener = Robolectric.buildService(NoticeListener::class.java).create().get()
        for (pkg in listOf(host.app.packageName, chat)) {
            val n = Notification.Builder(host.app, "c").setContentTitle("Ann").setContentText("hi").build()
            listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
        }
        assertTrue(host.runUntil { watch.picture != null })
        assertArrayEquals(NoticePic.pack("Chat", "Ann hi").bytes, watch.picture)
        assertEquals(1, watch.got.count { it.contains("\"mh\"") })
    }

    @Test
    fun stepsStatusWithoutDigitsLeavesStepsAsTheyWere() {
        connect()
        watch.push("""{"t":"steps","n":5000}""")
        watch.push("""{"t":"steps","n":"?"}""")
        assertEquals(5000, WatchBle.steps)
    }

    @Test
    fun inboxKeepsTheSixNewestLines() {
        connect()
        repeat(7) { WatchBle.sendNotice("App", "第${it}則") }
        assertTrue(host.runUntil { WatchBle.inbox.startsWith("App  第6則") })
        assertEquals((6 downTo 1).map { "App  第${it}則" }, WatchBle.inbox.lines())
    }
}
