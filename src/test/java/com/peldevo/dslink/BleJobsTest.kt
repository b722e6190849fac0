/*
 * Robolectric tests that drive the main screen's Bluetooth LE flows: the permission request behind
 * the P6 card, scans filtered by device name, connecting the picked result, the state texts, the
 * messages each control writes to a P6 or a 253 device, the touch card built from bonded devices,
 * and teardown on destroy. Every test starts from resetDevices(). Expected writes are compared as
 * ordered lists, so changing the order in which a control sends breaks these tests.
 */
package com.peldevo.dslink

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.peldevo.dslink.adapter.P6DevicesAdapter
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.utils_1.SpUtils
import kotlinx.android.synthetic.main.main_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    @Before
    fun setUp() = resetDevices()

    /**
     * Read anew on each use; scanCallbacks counts the scans still registered.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    /**
     * True only while the newest dialog is a showing LoadingDialog, so an older one does not
     * count.
     */
    private fun loading() = ShadowDialog.getLatestDialog().let { it is LoadingDialog && it.isShowing }

    @Test
    fun p6CardAsksForPermissionsThenScansOrOpensSettings() {
        val a = mainScreen().get()
        a.clP6.performClick()
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(123, request.requestCode)
        val perms = request.requestedPermissions
        // Answers with every permission denied; the dialog that follows sends its positive button
        // to the app's details settings.
        a.onRequestPermissionsResult(123, perms, IntArray(perms.size) { PackageManager.PERMISSION_DENIED })
        ShadowDialog.getLatestDialog().findViewById<Button>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        grantBle()
        // IntArray defaults to zeros and PERMISSION_GRANTED is 0, so this second answer grants
        // every permission and the scan starts.
        a.onRequestPermissionsResult(123, perms, IntArray(perms.size))
        main.idle()
        assertTrue(loading())
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test
    fun scanListsNamedP6DevicesAndRescans() {
        grantBle()
        val a = mainScreen().get()
        scanResult("DS-LINK-1", "00:00:00:00:00:01")
        scanResult("DS-Link-Touch-1", "00:00:00:00:00:02")
        scanResult(null, "00:00:00:00:00:03")
        scanResult("Paperlike U1", "00:00:00:00:00:04")
        a.clP6.performClick()
        val d = scanEnd()
        val adapter = d.findViewById<RecyclerView>(R.id.rvList).adapter as P6DevicesAdapter
        // Only P6 names remain, in scan order: the Touch device and the nameless result are left
        // out.
        assertEquals(listOf("DS-LINK-1", "Paperlike U1"), adapter.data.map { it.name })
        d.findViewById<Button>(R.id.btScan).performClick()
        assertFalse(d.isShowing)
        main.idle()
        assertTrue(loading())
    }

    @Test
    fun pickedDevicesConnectByKind() {
        grantBle()
        val a = mainScreen().get()
        val p6 = scanResult("DS-LINK-1", "00:00:00:00:00:01")
        val u = scanResult("Paperlike U1", "00:00:00:00:00:02")
        val noMac = scanResult("DS-LINK-2", "00:00:00:00:00:03")
        ReflectionHelpers.setField(noMac, "mAddress", null) // Android makes none such: played here
        a.clP6.performClick()
        val d = scanEnd()
        // Index 2 is the result without an address: picking it closes the list and leaves the
        // state at "未连接".
        d.pick(2)
        assertFalse(d.isShowing)
        assertEquals("未连接", a.tvP6State.text)
        a.clP6.performClick()
        scanEnd().pick(0)
        assertEquals("连接中", a.tvP6State.text)
        serve(p6)
        assertEquals("已连接", a.tvP6State.text)
        assertEquals("DS-LINK-1", a.tvP6Name.text)
        a.clP6.performClick()
        scanEnd().pick(1)
        // The Paperlike result is connected as the 253 kind, so its clean tap arrives as one text
        // frame.
        val w = serve(u, listOf(22))
        assertEquals("Paperlike U1", a.tvP6Name.text)
        a.clClean.performClick()
        main.idle()
        assertEquals(listOf("5FF50300000000000000A0FA"), w.ascii())
    }

    @Test
    fun failedConnectAndDisconnectPutBackUnconnectedTexts() {
        grantBle()
        val a = mainScreen().get()
        val p6 = scanResult("DS-LINK-1", "00:00:00:00:00:01")
        a.clP6.performClick()
        scanEnd().pick(0)
        // A first failure with status 133 keeps "连接中" even 3000 ms later; only the second failure
        // puts back "未连接".
        shadowOf(p6).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        main.idle()
        main.idleFor(Duration.ofMillis(3000))
        assertEquals("连接中", a.tvP6State.text)
        shadowOf(p6).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        main.idle()
        assertEquals("未连接", a.tvP6State.text)
        connectBle(mac = p6.address)
        assertEquals("已连接", a.tvP6State.text)
        // A clean disconnect with status 0 restores both the unconnected state and the search
        // prompt in the name text.
        shadowOf(p6).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        main.idle()
        assertEquals("未连接", a.tvP6State.text)
        assertEquals("点击搜索Link设备", a.tvP6Name.text)
    }

    /**
     * Calls the release handler directly with the bar's current progress, so no touch events or
     * progress-change callbacks run.
     */
    private fun release(bar: SeekBar) = shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)

    /** Releases contrast at 3 and speed at 1, then taps the mode and front-light tiles and clean. */
    private fun useControls(a: UsbSerialPortActivity) {
        // Progress 2 reaches the device as contrast 3, one above the progress.
        a.sbContrast.progress = 2
        release(a.sbContrast)
        release(a.sbSpeed)
        settle()
        listOf(a.clTextMode, a.clGraphicMode, a.clDisplayMode, a.clFrontLightModeClose, a.clFrontLightModeCold,
            a.clFrontLightModeWarm, a.clFrontLightModeMix, a.clClean).forEach { it.performClick() }
        main.idle()
    }

    @Test
    fun p6ControlsSendHexMessages() {
        grantBle()
        mainScreen()
        val w = connectBle()
        // Stored after the first screen connects and before the second is built, so only the
        // second screen reads these at start.
        SpUtils.putInt(app, "reversedColor", 1)
        SpUtils.putInt(app, "colorTemperature", 30)
        val a = mainScreen().get()
        useControls(a)
        // Sixteen writes for ten actions; the first, "100608", matches what SetActivity sends when
        // reversed colour turns on.
        assertEquals(listOf("100608", "100203", "100301", "100001", "100102", "100001", "100103", "100001", "100104",
            "100001", "40", "10", "30", "20", "32", "100001"), w.hex())
        assertEquals(30, a.sbColorTemperature.progress)
    }

    @Test
    fun controlsSend253MessagesAsText() {
        grantBle()
        val a = mainScreen().get()
        val w = connectBle(GattApi::connect253, "Paperlike U1", 22)
        useControls(a)
        // Each of the ten actions gives exactly one frame, "5FF5" plus four characters plus a
        // fixed tail; the P6's extra "100001" writes have no counterpart.
        assertEquals(listOf("0103", "0401", "0202", "0203", "0204", "0700", "0701", "0702", "0703", "0300")
            .map { "5FF5${it}000000000000A0FA" }, w.ascii())
    }

    @Test
    fun touchCardShowsBondedTouchDeviceOrSettingsHint() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val c = mainScreen()
        // With the permission granted but nothing bonded, the name shows the hint to connect a
        // DS-Link-Touch-xx device in settings.
        assertEquals("请前往设置中连接DS-Link-Touch-xx设备", c.get().tvTouchName.text)
        val d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:05")
        shadowOf(d).setName("DS-Link-Touch-01")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(d))
        // The labels change only after pause and resume, so bonded devices are read when the
        // screen resumes.
        c.pause().resume()
        assertEquals("DS-Link-Touch-01", c.get().tvTouchName.text)
        assertEquals("已连接", c.get().tvTouchState.text)
        // Android 11 has no BLUETOOTH_CONNECT, so the labels follow the bonded devices without it.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            c.pause().resume()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        assertEquals("未连接", c.get().tvTouchState.text)
    }

    @Test
    fun leavingMainScreenDisconnectsAndStopsScanning() {
        grantBle()
        val c = mainScreen()
        val w = connectBle()
        c.get().clP6.performClick()
        main.idle()
        c.destroy()
        main.idle()
        assertEquals("未连接", c.get().tvP6State.text)
        assertTrue(scanner.scanCallbacks.isEmpty())
        GattApi.sendP6Meg("100001")
        main.idle()
        assertTrue(w.isEmpty())
    }

    @Test
    fun nameFiltersAreCaseSensitivePerKind() {
        grantBle()
        val a = mainScreen().get()
        scanResult("ds-link-1", "00:00:00:00:00:01")
        scanResult("DS-Link-Touch-1", "00:00:00:00:00:02")
        a.clP6.performClick()
        main.idle()
        // The lowercase "ds-link-1" fails the P6 filter, so after 3000 ms no list dialog is
        // showing.
        main.idleFor(Duration.ofMillis(3000))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        GattApi.scan(GattApi.TYPE_TOUCH)
        val adapter = scanEnd().findViewById<RecyclerView>(R.id.rvList).adapter as P6DevicesAdapter
        assertEquals(listOf("DS-Link-Touch-1"), adapter.data.map { it.name })
    }

    @Test
    fun eachKindWritesToItsServiceInstance() {
        grantBle()
        val a = mainScreen().get()
        val p6 = connectBle(services = listOf(22, 40))
        val u = connectBle(GattApi::connect253, "Paperlike U1", mac = "00:00:00:00:00:02", services = listOf(22, 40))
        a.clClean.performClick()
        main.idle()
        // Both devices offer service instances 22 and 40; the P6 writes only to 40 and the 253
        // only to 22.
        assertEquals(listOf(40), p6.services)
        assertEquals(listOf(22), u.services)
    }
}
