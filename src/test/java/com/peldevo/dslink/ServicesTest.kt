/*
 * Drives the app's background services under Robolectric and checks what reaches the USB port and
 * the BLE P6 device. Each test starts from resetDevices. Where a service sends through a
 * connection, the test first builds the main screen, attaches a port with attachUsb or connects a
 * P6 with p6, and only then starts the service. P6Application.lastRefreshTime is set to 0 before
 * any step that should refresh, because a refresh within five seconds of the last one is held
 * back. Timer work runs on other threads, so settle and idleFor let it run and then drain the main
 * looper.
 */
package com.peldevo.dslink

import android.app.job.JobParameters
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.TextView
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.db.AppSetDbUtil
import com.peldevo.dslink.db.AppSetEntity
import com.peldevo.dslink.service.JobAwakenService
import com.peldevo.dslink.service.RetrieveForegroundService
import com.peldevo.dslink.service.ScreenMonitorService
import com.peldevo.dslink.service.TimedRefreshService
import com.peldevo.dslink.utils_1.RefreshTimeSetBroadcast
import com.peldevo.dslink.utils_1.RefreshUtil
import com.peldevo.dslink.utils_1.SpUtils
import kotlinx.android.synthetic.main.main_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Before
    fun setUp() = resetDevices()

    /** Brings [pkg] to the foreground a second ago, after every app resumed before. */
    private fun foreground(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)

    @Test
    fun foregroundAppGetsItsSettingsAndSmartRefresh() {
        // The per-app settings live in ObjectBox, so this test is skipped where its native library
        // will not load; removeAll drops rows left by earlier tests.
        assumeStore()
        AppSetDbUtil.removeAll()
        // Settings for com.x are speed 3, mode 3 and contrast 5, which come back below as the port
        // frames with key and value 0403, 0203 and 0105.
        AppSetDbUtil.put(AppSetEntity().also { it.packageName = "com.x"; it.speed = 3; it.mode = 3; it.contrast = 5; it.effect = true })
        mainScreen()
        val port = attachUsb()!!
        val p6 = p6()
        P6Application.lastRefreshTime = 0
        foreground("com.x")
        // started takes the intent with which the app itself started the service, so this also
        // checks that the main screen launches it.
        val service = started<RetrieveForegroundService>()
        main.idle()
        // Only the first of the three P6 packets is written at once; the other two come from timer
        // threads, which settle lets run.
        assertEquals("100303", p6.hex().first())
        // The port gets all three frames together, in the order speed, mode, contrast.
        assertEquals(listOf("5FF50403000000000000A0FA", "5FF50203000000000000A0FA", "5FF50105000000000000A0FA"), List(3) { port.frame() })
        settle()
        assertEquals(listOf("100303", "100103", "100205"), p6.hex())
        // With smart refresh on, leaving an app sends one refresh: the P6 packet 100001 and the
        // port frame with key 03 and value 01.
        SpUtils.putInt(app, "intelligenceClean", 1)
        P6Application.lastRefreshTime = 0
        main.idleFor(Duration.ofSeconds(1))
        foreground("com.y")
        main.idleFor(Duration.ofSeconds(1))
        assertEquals("100001", p6.hex().last())
        assertEquals("5FF50301000000000000A0FA", port.frame())
        // Once destroyed, the service no longer follows the foreground app, so returning to com.x
        // adds no packet and the refresh stays last.
        service.destroy()
        foreground("com.x")
        main.idleFor(Duration.ofSeconds(2))
        assertEquals("100001", p6.hex().last())
    }

    @Test
    fun awakenJobEndsWhenStarted() {
        val job = Robolectric.buildService(JobAwakenService::class.java).create().get()
        // Returning false from onStartJob tells the scheduler that the job keeps no work running.
        assertFalse(job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
    }

    @Test
    fun cleanScreenStoresSmartRefreshAndParsesTheTimerLabels() {
        val m = mainScreen().get()
        m.clTiming.performClick()
        val c = m.opened<CleanActivity>()
        c.findViewById<View>(R.id.scIntelligenceClean).performClick()
        assertEquals(1, SpUtils.getInt(app, "intelligenceClean", 0))
        c.findViewById<View>(R.id.clCleanTimer).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The timer dialog must hold at least two number pickers; the first in view order is
        // minutes and the second seconds, and destructuring throws if there are fewer.
        val (min, sec) = d.window!!.decorView.all(NumberPicker::class.java)
        min.value = 10
        sec.value = 5
        d.getButton(BUTTON_POSITIVE).performClick()
        main.idle()
        // Picking 10 and 5 is expected to show 650s and to store 650 under autoCleanTime, the key
        // the next test sets to run the timed refresh.
        assertEquals("650s", c.findViewById<TextView>(R.id.tvCleanTimerDetail).text)
        assertEquals(650, SpUtils.getInt(app, "autoCleanTime", 0))
        // Confirming the timer stops the running TimedRefreshService; started then finds the start
        // that follows, and destroys it so its timer does not outlive the test.
        assertEquals(TimedRefreshService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        started<TimedRefreshService>().destroy()
    }

    @Test
    fun timedRefreshStartsAtLaunchAndRefreshesEveryInterval() {
        // With autoCleanTime at 1, each 1.5 s wait yields exactly one refresh packet.
        SpUtils.putInt(app, "autoCleanTime", 1)
        mainScreen()
        val p6 = p6()
        P6Application.lastRefreshTime = 0
        val s = started<TimedRefreshService>()
        settle(1500)
        assertEquals(listOf("100001"), p6.hex())
        // Resetting the last refresh time keeps the five-second hold from swallowing the second
        // refresh.
        P6Application.lastRefreshTime = 0
        settle(1500)
        s.destroy()
        assertEquals(listOf("100001", "100001"), p6.hex())
    }

    @Test
    fun refreshWaitsFiveSecondsAfterTheLastOne() {
        API_3.instance.init()
        val p6 = p6()
        // Four seconds after the last refresh is too soon, so nothing is sent.
        P6Application.lastRefreshTime = System.currentTimeMillis() - 4000
        RefreshUtil.checkLastRefreshTime()
        main.idle()
        assertTrue(p6.isEmpty())
        // Six seconds have now passed, so a refresh goes out; the second call straight after adds
        // nothing, and only one packet results.
        P6Application.lastRefreshTime -= 2000
        RefreshUtil.checkLastRefreshTime()
        RefreshUtil.checkLastRefreshTime()
        main.idle()
        assertEquals(listOf("100001"), p6.hex())
    }

    @Test
    fun rotationGoesToThePortAndTheP6() {
        mainScreen()
        val port = attachUsb()!!
        val p6 = p6()
        val s = started<ScreenMonitorService>()
        // ROTATION_90 is expected to give the port frame with key 0F and value 00 and the P6
        // packet 30000000, once the configuration broadcast reaches the service.
        shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay).setRotation(Surface.ROTATION_90)
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        main.idle()
        s.destroy()
        assertEquals("5FF50F00000000000000A0FA", port.frame())
        assertEquals(listOf("30000000"), p6.hex())
    }

    @Test
    fun refreshTimeBroadcastZeroesTheRefreshValue() {
        mainScreen()
        val port = attachUsb()!!
        // The broadcast sets the refresh key 03 to 00, where setRefreshValue(1) gives 0301 in
        // UsbJobsTest.
        app.sendBroadcast(Intent(app, RefreshTimeSetBroadcast::class.java))
        main.idle()
        assertEquals("5FF50300000000000000A0FA", port.frame())
    }
}
