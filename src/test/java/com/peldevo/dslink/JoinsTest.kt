/*
 * Robolectric tests where one action must reach several outputs: screen broadcasts reaching the
 * USB port and a P6, seek-bar drags reaching a P6, a 253 and the stored settings, touch options
 * restored on P6 connect, a USB detach, and the wallpaper swap. setUp resets the devices and
 * grants the Bluetooth permissions for every test.
 */
package com.peldevo.dslink

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.SeekBar
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.utils_1.SpUtils
import kotlinx.android.synthetic.main.main_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JoinsTest {
    @Before
    fun setUp() {
        resetDevices()
        grantBle()
    }

    /** A user's drag of [bar] to [progress], then its release. */
    private fun drag(bar: SeekBar, progress: Int) {
        // Maps progress onto the track between the paddings: with no padding, width 1000 and max
        // 100, progress 50 gives x = 500.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * progress / bar.max.toFloat()
        val y = bar.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down at x 0, then move and up at x, all stamped with one time, so the bar sees a drag
        // that ends in a release.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, y, 0))
        }
    }

    /**
     * The 253 is given an address of its own.
     */
    private fun connectP6And253() = connectBle() to connectBle(GattApi::connect253, "Paperlike U", 22, "00:11:22:33:44:66")

    @Test
    fun screenOffAndOnReachUsbAndP6() {
        mainScreen()
        val port = attachUsb()!!
        val p6 = connectBle()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        main.idle()
        // Off is reported before on, both as USB frames and as P6 writes.
        assertEquals("5FF50E01000000000000A0FA", port.frame())
        assertEquals("5FF50E00000000000000A0FA", port.frame())
        assertEquals(listOf("3002", "3001"), p6.hex())
    }

    @Test
    fun brightnessDragAndReleaseSendAndStore() {
        SpUtils.putInt(app, "frontLight", 1) // cold light, where brightness can be set
        val a = mainScreen().get()
        val (p6, u) = connectP6And253()
        drag(a.sbBrightness, 50)
        main.idle()
        // One drag gives two identical writes on each device, and the stored brightness equals the
        // progress.
        assertEquals(listOf("2032", "2032"), p6.hex())
        assertEquals(List(2) { "5FF50932000000000000A0FA" }, u.ascii())
        assertEquals(50, SpUtils.getInt(app, "brightness", 0))
    }

    @Test
    fun speedReleaseSendsSpeedThen253SpeedAndRefresh() {
        val a = mainScreen().get()
        val (p6, u) = connectP6And253()
        drag(a.sbSpeed, 4)
        main.idle()
        // The speed write goes out at release; the P6's "100001" and the 253's frame only follow
        // after settle(), and progress 4 is stored as 5.
        assertEquals(listOf("100305"), p6.hex())
        settle()
        assertEquals(listOf("100305", "100001"), p6.hex())
        assertEquals(listOf("5FF50405000000000000A0FA"), u.ascii())
        assertEquals(5, SpUtils.getInt(app, "speed", 0))
    }

    @Test
    fun p6ConnectRestoresBorderThenY() {
        SpUtils.putBoolean(app, "ext_border_en", true)
        SpUtils.putBoolean(app, "ext_y_en", true)
        SpUtils.putInt(app, "ext_border_size", 26)
        mainScreen()
        val p6 = connectBle()
        settle()
        // The stored border size goes first, then the border switch, then the Y switch.
        assertEquals(listOf("14121a", "141301", "141b01"), p6.hex())
    }

    @Test
    fun usbDetachClosesThePort() {
        mainScreen()
        val port = attachUsb()!!
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        main.idle()
        API_3.instance.setModeValue(2)
        // After the detach, a mode change leaves the port's output stream empty.
        assertEquals(0, port.outgoingDataStream.available())
    }

    @Test
    fun wallpaperTurnsWhiteAtStartAndBackAtDestroy() {
        SpUtils.putInt(app, "autoWallpaperChange", 1)
        val wm = WallpaperManager.getInstance(app)
        wm.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val controller = mainScreen()
        assertEquals(Color.WHITE, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)!!.getPixel(1, 1))
        controller.destroy()
        val back = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)!!.getPixel(1, 1)
        // The restored colour is checked within a tolerance rather than against Color.RED exactly.
        assertTrue(Color.red(back) > 240 && Color.green(back) < 16 && Color.blue(back) < 16)
    }
}
