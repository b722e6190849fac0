/*
 * Robolectric tests for the screens around the main one: the edition agreement and choice, the
 * one-time intro and edition-dependent touch card, the usage-access gate before the app list,
 * per-app settings kept in ObjectBox, the settings switches and what they send, links and
 * sub-screens, restarting on edition change, touch options, the dark-mode tip and the
 * maker-specific background-run guide. Every test starts from resetDevices(), and state passes
 * between screens through the preferences that SpUtils reads and writes.
 */
package com.peldevo.dslink

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.getkeepsafe.taptargetview.TapTargetView
import com.peldevo.dslink.db.AppSetDbUtil
import com.peldevo.dslink.db.AppSetEntity
import com.peldevo.dslink.db.ObjectBox
import com.peldevo.dslink.dialog.AppSetDialog
import com.peldevo.dslink.dialog.TipsDialog
import com.peldevo.dslink.utils_1.SpUtils
import com.peldevo.dslink.utils_1.WhiteListUtils
import kotlinx.android.synthetic.main.main_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun setUp() = resetDevices()

    @Test
    fun editionScreenAgreesChoosesAndExits() {
        val a = Robolectric.buildActivity(SwitchEditionActivity::class.java).setup().get()
        val text = alert().findViewById<TextView>(R.id.tvText)!!
        // The agreement text must stay clickable: LinkMovementMethod plus exactly two URL spans.
        assertTrue(text.movementMethod is LinkMovementMethod)
        assertEquals(2, (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).size)
        alert().press(BUTTON_POSITIVE)
        assertFalse(alert().isShowing)
        // Back does not finish the screen while no edition has been chosen.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.clW).performClick()
        // clW stores edition 1 and clY edition 0, each finishing the screen.
        assertEquals(1, SpUtils.getInt(app, "edition", 0))
        assertTrue(a.isFinishing)
        val b = Robolectric.buildActivity(SwitchEditionActivity::class.java).setup().get()
        b.findViewById<View>(R.id.clY).performClick()
        assertEquals(0, SpUtils.getInt(app, "edition", 1))
        assertTrue(b.isFinishing)
        Robolectric.buildActivity(SwitchEditionActivity::class.java).setup()
        alert().press(BUTTON_NEGATIVE)
        // Declining the agreement kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun mainScreenShowsItsIntroOnceAndTheTouchCardByEdition() {
        val first = Robolectric.buildActivity(UsbSerialPortActivity::class.java).setup().get()
        // After 600 ms of main-thread time exactly one intro overlay is showing on the first
        // launch.
        main.idleFor(Duration.ofMillis(600))
        assertEquals(1, first.window.decorView.all(TapTargetView::class.java).size)
        SpUtils.putInt(app, "edition", 1)
        val c = Robolectric.buildActivity(UsbSerialPortActivity::class.java).setup()
        main.idleFor(Duration.ofMillis(600))
        // The second launch shows no intro, so it is shown only once.
        assertTrue(c.get().window.decorView.all(TapTargetView::class.java).isEmpty())
        assertEquals(View.VISIBLE, c.get().clBle.visibility)
        SpUtils.putInt(app, "edition", 0)
        c.pause().resume()
        // The touch card follows "edition" again on resume: 1 shows clBle, 0 hides it.
        assertEquals(View.GONE, c.get().clBle.visibility)
    }

    @Test
    fun appListAsksForUsageAccessFirst() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        val a = mainScreen().get()
        a.clAppList.performClick()
        // Without usage access the app list tile shows a dialog whose positive button opens the
        // usage access settings and whose negative just closes it.
        md().press(WhichButton.POSITIVE)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.clAppList.performClick()
        md().press(WhichButton.NEGATIVE)
        assertFalse(md().isShowing)
    }

    /**
     * Installs a package whose label is its own name, with optional ApplicationInfo flags such as
     * FLAG_SYSTEM.
     */
    private fun install(pkg: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().also {
        it.packageName = pkg
        it.applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg; this.flags = flags }
    })

    /**
     * All three values differ from the AppInfo defaults (contrast 1, speed 1, mode 2), so a kept
     * row cannot pass for a seeded one.
     */
    private fun row(pkg: String, effect: Boolean = false) = AppSetDbUtil.put(AppSetEntity().also {
        it.packageName = pkg; it.speed = 3; it.mode = 3; it.contrast = 4; it.effect = effect
    })

    @Test
    fun appListEditsEachAppsStoredSettings() {
        assumeStore()
        AppSetDbUtil.removeAll()
        install("com.x")
        row("com.x")
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val m = mainScreen().get()
        m.clAppList.performClick()
        val a = m.opened<AppListActivity>()
        val rv = a.findViewById<RecyclerView>(R.id.rv_app_list)
        fun item(): View {
            // Measuring and laying out 1000 by 5000 makes the RecyclerView bind its rows, so the
            // holder for com.x exists; it is looked up anew after each change.
            rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
            return rv.findViewHolderForAdapterPosition(a.appInfoArrayList.indexOfFirst { it.packageName == "com.x" })!!.itemView
        }
        assertEquals("4", item().findViewById<TextView>(R.id.tv_contrast).text)
        item().findViewById<View>(R.id.iv_check).performClick()
        // The check icon flips the stored effect flag on each tap.
        assertTrue(AppSetDbUtil.query("com.x").effect)
        item().findViewById<View>(R.id.iv_check).performClick()
        assertFalse(AppSetDbUtil.query("com.x").effect)
        item().performClick()
        val d = ShadowDialog.getLatestDialog() as AppSetDialog
        // The dialog's bar shows the stored value minus one: contrast 4 appears as progress 3.
        assertEquals(3, d.findViewById<SeekBar>(R.id.sb_contrast).progress)
        d.findViewById<View>(R.id.cl_text_mode).performClick()
        d.findViewById<SeekBar>(R.id.sb_speed).progress = 6
        // The store already holds the new values while the dialog is open; speed progress 6 is
        // saved as 7.
        AppSetDbUtil.query("com.x").let { assertEquals(listOf(2, 5, 7), listOf(it.mode, it.contrast, it.speed)) }
        d.findViewById<View>(R.id.iv_back).performClick()
        main.idle()
        // Closing the dialog refreshes the row: contrast, speed and the label "文本" for mode 2.
        assertEquals(listOf("5", "7", "文本"), listOf(R.id.tv_contrast, R.id.tv_app_speed, R.id.tv_app_mode)
            .map { item().findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun appListSeedsARowForEachNewAppOnly() {
        assumeStore()
        AppSetDbUtil.removeAll()
        install("com.x")
        install("com.y")
        install("com.sys", ApplicationInfo.FLAG_SYSTEM)
        row("com.x", true)
        // Called again with the same argument so the row count below shows the second pass adds no
        // duplicates.
        val list = AppListActivity.getAllAppInfo(app, true)
        AppListActivity.getAllAppInfo(app, true)
        // System apps get no stored row.
        assertNull(AppSetDbUtil.query("com.sys"))
        // The listed entry for com.x takes its values from the stored row, effect included.
        assertEquals(listOf(4, 3, 3, true), list.first { it.packageName == "com.x" }.let { listOf(it.contrast, it.speed, it.mode, it.effect) })
        // com.y, being new, gets a row with the AppInfo defaults.
        AppSetDbUtil.query("com.y").let { assertEquals(listOf(1, 1, 2, false), listOf(it.contrast, it.speed, it.mode, it.effect)) }
        // One stored row per listed app: none for the system app and none added by the second
        // call.
        assertEquals(list.size.toLong(), ObjectBox.get().boxFor(AppSetEntity::class.java).count())
    }

    @Test
    fun settingsSwitchesStoreAndTellTheDevices() {
        val m = mainScreen().get()
        val port = attachUsb()!!
        val p6 = p6()
        m.ivSet.performClick()
        val s = m.opened<SetActivity>()
        s.findViewById<View>(R.id.scReversedColor).performClick()
        assertEquals(1, SpUtils.getInt(app, "reversedColor", 0))
        // Each reversed-colour change goes out at once as a USB frame, and to the P6 as "100608"
        // or "100600" once the main thread runs.
        assertEquals("5FF50D01000000000000A0FA", port.frame())
        s.findViewById<View>(R.id.scReversedColor).performClick()
        assertEquals(0, SpUtils.getInt(app, "reversedColor", 1))
        assertEquals("5FF50D00000000000000A0FA", port.frame())
        main.idle()
        assertEquals(listOf("100608", "100600"), p6.hex())
        s.findViewById<View>(R.id.scWallpaper).performClick()
        assertEquals(1, SpUtils.getInt(app, "autoWallpaperChange", 0))
        // Without the WRITE_SETTINGS app op, the black switch opens the write-settings screen
        // instead of changing brightness.
        appOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ERRORED)
        s.findViewById<View>(R.id.scBlack).performClick()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(s).nextStartedActivity.action)
        appOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED)
        s.findViewById<View>(R.id.scBlack).performClick()
        // With the op allowed, the first tap sets system brightness to 102 and the next to 0.
        assertEquals(102, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        s.findViewById<View>(R.id.scBlack).performClick()
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }

    @Test
    fun settingsOpensLinksMoreAndAbout() {
        val s = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        s.findViewById<View>(R.id.clPrivacy).performClick()
        assertEquals("http://www.vendor.example/h-nd-27.html#groupId=-1", shadowOf(s).nextStartedActivity.dataString)
        s.findViewById<View>(R.id.clUserAgreement).performClick()
        // Peeking leaves the intent queued, so the next line can still take it and check its
        // address.
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).peekNextStartedActivity().action)
        assertTrue(shadowOf(s).nextStartedActivity.dataString!!.contains("h-nd-31.html"))
        s.findViewById<View>(R.id.clMore).performClick()
        // More opens MoreActivity and About shows a TipsDialog.
        s.opened<MoreActivity>()
        s.findViewById<View>(R.id.clAbout).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is TipsDialog)
    }

    @Test
    fun settingsSwitchesTheEditionAndRestarts() {
        val s = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        s.findViewById<View>(R.id.clSwitchEdition).performClick()
        md().press(WhichButton.POSITIVE)
        assertEquals(1, SpUtils.getInt(app, "edition", 0))
        // Within 600 ms of confirming, an alarm is set and the process is killed, so the app comes
        // back through the alarm.
        settle(600)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun touchAndSupportOptionsNeedTheEditionAndAP6() {
        val wired = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        // With edition 0 the touch optimization row is hidden.
        assertEquals(View.GONE, wired.findViewById<View>(R.id.clTouchOptimization).visibility)
        SpUtils.putInt(app, "edition", 1)
        val s = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.clTouchOptimization).visibility)
        for (id in listOf(R.id.clTouchOptimization, R.id.clSupportOptions)) {
            s.findViewById<View>(id).performClick()
            // Without a connected P6, both rows only show the "请先连接Link设备" toast (connect a Link
            // device first) and open nothing.
            assertEquals("请先连接Link设备", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(s).nextStartedActivity)
        }
        p6()
        s.findViewById<View>(R.id.clTouchOptimization).performClick()
        s.opened<TouchOptimizationActivity>()
        s.findViewById<View>(R.id.clSupportOptions).performClick()
        s.opened<SupportOptionsActivity>()
    }

    @Test
    fun touchOptimizationSendsItsOptions() {
        SpUtils.putBoolean(app, "ext_border_en", true)
        SpUtils.putInt(app, "ext_border_size", 6)
        val p6 = p6()
        val t = Robolectric.buildActivity(TouchOptimizationActivity::class.java).setup().get()
        val border = t.findViewById<SwitchCompat>(R.id.scTouchOptimization)
        val y = t.findViewById<SwitchCompat>(R.id.scYOptimization)
        main.idle()
        // Switches show the stored options, and opening the screen sends nothing.
        assertEquals(listOf(true, false, 0), listOf(border.isChecked, y.isChecked, p6.size))
        // Turning the border back on also resends the stored size, which is why "141205" follows
        // "141301" in the list below.
        border.performClick(); border.performClick(); y.performClick(); y.performClick()
        val bar = t.findViewById<SeekBar>(R.id.sbTouchOptimization)
        bar.progress = 26
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        main.idle()
        assertEquals(listOf("141300", "141301", "141205", "141b01", "141b00", "14121a"), p6.hex())
        // The stored size is one above the released progress: 26 is saved as 27.
        assertEquals(27, SpUtils.getInt(app, "ext_border_size", 0))
        val o = Robolectric.buildActivity(SupportOptionsActivity::class.java).setup().get()
        o.findViewById<View>(R.id.scTouchOptimization).performClick()
        main.idle()
        assertEquals("141c11", p6.hex().last())
        // The support options switch sends its write and then finishes the screen.
        assertTrue(o.isFinishing)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeTipOpensTheDisplaySettings() {
        val a = mainScreen().get()
        // In night mode the main screen shows a tip whose positive button opens the display
        // settings.
        md().press(WhichButton.POSITIVE)
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    /**
     * Reads the message text of the latest alert, whichever dialog produced it.
     */
    private fun message() = alert().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun permissionGuideFollowsThePhonesMaker() {
        ShadowBuild.setManufacturer("samsung")
        val m = mainScreen().get()
        m.clPermission.performClick()
        val p = m.opened<PermissionActivity>()
        p.findViewById<View>(R.id.btBackgroundRunDetail).performClick()
        assertEquals(p.getString(R.string.open_white_list_samsung_tips), message())
        alert().press(BUTTON_POSITIVE)
        // Agreeing stores whiteList 1; declining opens the maker's own settings package.
        assertEquals(1, SpUtils.getInt(app, "whiteList", 0))
        p.findViewById<View>(R.id.btBackgroundRunDetail).performClick()
        alert().press(BUTTON_NEGATIVE)
        assertEquals("com.samsung.android.sm_cn", shadowOf(p).nextStartedActivity.component?.packageName)
        ShadowBuild.setManufacturer("unknown")
        p.findViewById<View>(R.id.btBackgroundRunDetail).performClick()
        alert().press(BUTTON_NEGATIVE)
        // For an unknown maker nothing is started and the failure text is shown instead.
        assertNull(shadowOf(p).nextStartedActivity)
        assertEquals(p.getString(R.string.open_white_list_failed), message())
    }

    @Test
    fun whiteListPicksTheTextAndScreenOfEachRom() {
        val p = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        // Saved so the real DISPLAY is put back after the loop.
        val display = Build.DISPLAY
        // maker, display, prompt text, screen opened (component class or action), error text when it cannot open
        val roms = listOf(
            listOf("Xiaomi", "", R.string.open_white_list_other_tips, "miui.intent.action.OP_AUTO_START", R.string.miui_open_white_list_failed),
            listOf("HUAWEI", "HarmonyOS", R.string.huawei_open_white_list_failed, "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", R.string.huawei_open_white_list_failed),
            listOf("HONOR", "", R.string.honor_open_white_list_failed, "com.hihonor.systemmanager.mainscreen.MainScreenActivity", R.string.open_white_list_failed),
            listOf("vivo", "", R.string.open_white_list_other_tips, "com.iqoo.secure.safeguard.PurviewTabActivity", R.string.vivo_open_white_list_failed),
            listOf("smartisan", "", R.string.smartisan_open_white_list_failed, "android.settings.SETTINGS", R.string.smartisan_open_white_list_failed),
            listOf("Letv", "", R.string.open_white_list_other_tips, "com.letv.android.permissionautoboot", R.string.open_white_list_failed))
        for ((maker, display, tips, screen, error) in roms) {
            ShadowBuild.setManufacturer(maker as String)
            // The "HarmonyOS" display makes RomUtil.isHarmonyOS() true for the HUAWEI row.
            ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)
            WhiteListUtils().openWhiteListDialog(p)
            // The maker is the assertion message, so a failure names the row.
            assertEquals(maker, p.getString(tips as Int), message())
            alert().press(BUTTON_NEGATIVE)
            val i = shadowOf(p).nextStartedActivity
            assertEquals(maker, screen, i.component?.className ?: i.action)
            // With checkActivities on, starting an intent that no activity resolves throws, so the
            // second decline shows the error text.
            shadowOf(app).checkActivities(true)
            WhiteListUtils().openWhiteListDialog(p)
            alert().press(BUTTON_NEGATIVE)
            assertEquals(maker, p.getString(error as Int), message())
            // Turned off again so the next maker's screen can be started.
            shadowOf(app).checkActivities(false)
        }
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)
    }
}
