/*
 * Checks the USB serial link between the main screen and the device: opening the port, asking for
 * permission, and frames in both directions. Every frame is 24 characters: the fixed head 5FF5, a
 * key and a value of two hex digits each, and a fixed tail, as frames builds them. LineCoding
 * replaces the connection shadow for the whole class, so a test can read the line coding the app
 * set after attachUsb.
 */
package com.peldevo.dslink

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.hardware.usb.UsbDeviceConnection
import com.peldevo.dslink.apis.API_3
import kotlinx.android.synthetic.main.main_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbJobsTest.LineCoding::class])
class UsbJobsTest {
    /** Keeps the last CDC line coding (rate, stop bits, parity, data bits) the app set on the port. */
    @Implements(UsbDeviceConnection::class)
    class LineCoding : ShadowUsbDeviceConnection() {
        /**
         * Request 0x20 is the CDC set-line-coding request; its buffer is copied up to length, and
         * the call still goes on to the normal shadow.
         */
        @Implementation
        override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            if (request == 0x20) sent = buffer!!.copyOf(length)
            return super.controlTransfer(type, request, value, index, buffer, length, timeout)
        }

        companion object {
            /**
             * It is kept in the companion so the test can read it outside the shadow, and setUp
             * clears it so a test that opens no port sees null.
             */
            var sent: ByteArray? = null
        }
    }

    @Before
    fun setUp() {
        resetDevices()
        LineCoding.sent = null
    }

    /**
     * FLAG_NO_CREATE returns the permission request the app left pending, or null when it asked
     * for none.
     */
    private fun asked() = PendingIntent.getBroadcast(app, 0, Intent(API_3.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE)

    private fun frames(vararg keyValue: String) = keyValue.map { "5FF5${it}000000000000A0FA" }

    @Test
    fun serialChipOpensAt115200And8N1AndTilesWriteFrames() {
        val a = mainScreen().get()
        val conn = attachUsb()!!
        assertNotNull(asked())
        // The line-coding bytes 00c20100, read little-endian, are 0x1C200 = 115200, followed by 1
        // stop bit (00), no parity (00) and 8 data bits.
        assertEquals(listOf("00c20100000008"), listOf(LineCoding.sent!!).hex())
        a.clGraphicMode.performClick()
        assertEquals("5FF50203000000000000A0FA", conn.frame())
    }

    @Test
    fun otherDevicesStayClosedAndSendsWithoutPortAskAgain() {
        val a = mainScreen().get()
        // A device with another product id gets no permission request, while the default one does.
        attachUsb(usbDevice(productId = 0x1234), grant = false)
        assertNull(asked())
        attachUsb(grant = false)
        asked()!!.cancel()
        a.clGraphicMode.performClick()
        // Once that request is cancelled, a send with no open port asks again, but the frame is
        // not kept: after permission is granted, nothing has been written.
        assertNotNull(asked())
        assertEquals(0, attachUsb()!!.outgoingDataStream.available())
    }

    @Test
    fun framesFromDeviceShowOnMainScreen() {
        val a = mainScreen().get()
        val conn = attachUsb()!!
        // Six frames arrive in one read and are handled off the main thread, so await waits until
        // the last one, brightness, shows.
        conn.writeIncomingData(frames("0203", "0105", "0406", "0702", "081A", "0932").joinToString("").toByteArray())
        await { a.sbBrightness.progress == 50 }
        assertEquals(Color.WHITE, a.tvGraphicMode.currentTextColor)
        // Values from the device land on the same 0-based bars, so contrast 5 gives progress 4 and
        // speed 6 gives progress 5, while hex 1A and 32 give 26 and 50.
        assertEquals(4, a.sbContrast.progress)
        assertEquals("5", a.tvContrast.text)
        assertEquals(5, a.sbSpeed.progress)
        assertEquals("6", a.tvSpeed.text)
        assertEquals(Color.WHITE, a.tvFrontLightModeWarm.currentTextColor)
        assertEquals(26, a.sbColorTemperature.progress)
        assertEquals(50, a.sbBrightness.progress)
    }

    @Test
    fun framesShorterThan8CharactersAreDropped() {
        val a = mainScreen().get()
        // A 6-byte packet carries only 5FF501, which is under 8 characters, so it is dropped and
        // contrast keeps its label 1.
        attachUsb(usbDevice(packet = 6))!!.writeIncomingData("5FF501".toByteArray())
        settle(2000)
        assertEquals("1", a.tvContrast.text)
    }

    @Test
    fun framesCarryKeyAndValueInTwoHexDigits() {
        mainScreen()
        val conn = attachUsb()!!
        API_3.instance.run {
            setThresholdValue(9)
            setRefreshValue(1)
            setSpeedValue(4)
            setFrontLightValue(3)
            setLightTempeValue(26)
            setLightValue(100)
            setReversedColor(1)
            sendScreenOrientationState(0)
            sendLockState(1)
        }
        // Values go out as two hex digits, 26 as 1a and 100 as 64, and the string comparison is
        // case-sensitive, so each expected frame keeps the case the app writes.
        assertEquals(frames("0109", "0301", "0404", "0703", "081a", "0964", "0D01", "0F00", "0E01"), List(9) { conn.frame() })
    }
}
