/*
 * Drives a USB serial link to a device with product ID 0x7523 and exchanges short ASCII hex frames
 * with it. init fetches the UsbManager and registers a receiver for permission, attach and detach
 * broadcasts. startUsbConnecting, or reConnection when a command finds no port, picks the device
 * and asks for permission, and the receiver opens and configures the port once permission arrives.
 * Each setter builds a frame through sendData and writes it to the open port, while incoming bytes
 * are parsed in mCallback and posted as SerialEvent on EventBus. Manager, device, connection and
 * port live in the companion, so every caller shares one link.
 */
package com.peldevo.dslink.apis

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import com.peldevo.dslink.P6Application
import com.peldevo.dslink.SerialEvent
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface
import org.greenrobot.eventbus.EventBus

/**
 * The private constructor keeps callers on the single object returned by instance.
 */
class API_3 private constructor() {

    /**
     * Must run before startUsbConnecting or any setter, because those read the lateinit
     * m_usbManager, and the receiver registered here is what opens the port after permission is
     * granted.
     */
    fun init() {
        Log.i(TAG, "API_3 init")
        m_usbManager = P6Application.appContext?.getSystemService(Context.USB_SERVICE) as UsbManager
        filter.addAction(ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        P6Application.appContext?.registerReceiver(broadcastReceiver, filter)
    }

    fun disconnect() {
        m_serial?.close()
    }

    // region USB Device connect
    fun startUsbConnecting() {
        val usbDevices = m_usbManager.deviceList
        if (usbDevices.isEmpty()) {
            Log.i(TAG, "no usb device connected")
            return
        }
        // Each entry is stored in m_device in turn, and the first with product ID 0x7523 gets a
        // permission request. Because forEach is inline, that return leaves the whole method. A
        // non-matching entry clears m_device and m_connection, so if nothing matches both end up
        // null.
        usbDevices.entries.forEach { (_, value) ->
            m_device = value

            val deviceProductId = m_device?.productId
            Log.i(TAG, "deviceProductId:$deviceProductId")
            if (deviceProductId != null && deviceProductId == 0x7523) {
                val mPermissionIntent =
                    PendingIntent.getBroadcast(
                        P6Application.appContext,
                        0, Intent(ACTION_USB_PERMISSION), 0
                    )
                // Only the request is made here. The port is opened later by the receiver, when
                // the ACTION_USB_PERMISSION broadcast reports a grant.
                m_usbManager.requestPermission(m_device, mPermissionIntent)
                Log.i(TAG, "connection successful")
                return
            } else {
                m_connection = null
                m_device = null
                Log.i(TAG, "unable to connect")
            }
        }
    }

    /**
     * Handles three actions: a permission reply opens m_device as a serial port, an attach runs
     * the device search again, and a detach closes the port.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i(TAG, "onReceive" + intent?.action)
            if (intent?.action == ACTION_USB_PERMISSION) {
                val granted =
                    intent.extras!!.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)
                if (granted) {
                    // A port still open from an earlier grant is closed before the new one opens.
                    disconnect()
                    m_connection = m_usbManager.openDevice(m_device)
                    m_serial = UsbSerialDevice.createUsbSerialDevice(m_device, m_connection)

                    if (m_serial != null) {
                        if (m_serial!!.open()) {
                            // Fixed line settings are 115200 baud, 8 data bits, 1 stop bit, no
                            // parity and no flow control, and the device end has to match them.
                            m_serial!!.setBaudRate(115200)
                            m_serial!!.setDataBits(UsbSerialInterface.DATA_BITS_8)
                            m_serial!!.setStopBits(UsbSerialInterface.STOP_BITS_1)
                            m_serial!!.setParity(UsbSerialInterface.PARITY_NONE)
                            m_serial!!.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                            // From here on, incoming bytes are delivered to mCallback.
                            m_serial!!.read(mCallback)
                        } else {
                            Log.i(TAG, "port not open")
                        }
                    } else {
                        Log.i(TAG, "port is null")
                    }
                } else {
                    Log.i(TAG, "permission not granted")
                }
            } else if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                startUsbConnecting()
            } else if (intent?.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                disconnect()
            }
        }
    }

    // endregion
    companion object {
        private val TAG = "API_3"

        val ACTION_USB_PERMISSION = "permission"
        lateinit var m_usbManager: UsbManager
        var m_device: UsbDevice? = null
        var m_serial: UsbSerialDevice? = null
        var m_connection: UsbDeviceConnection? = null
        val filter = IntentFilter()

        /**
         * Frames are parsed as text, so "5FF5010a..." gives key "01" and value 0x0a = 10. Input
         * shorter than eight characters makes substring throw, and the catch only prints the
         * trace, so no event is posted.
         */
        private val mCallback = UsbSerialInterface.UsbReadCallback { data ->

            if (data.isEmpty()) {
                return@UsbReadCallback
            }

            try {
                var str = String(data)
                Log.i(TAG, "receive data:" + str)
                // Characters 4..6 carry the key, 6..8 the value in hex
                var key = str.substring(4, 6)
                var value = str.substring(6, 8)
                EventBus.getDefault().post(SerialEvent(key, getIntFromString(value)))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Any text that is not valid hex yields 0, so "zz" and "00" post the same value.
         */
        private fun getIntFromString(value: String): Int {
            var intValue = 0
            try {
                intValue = value.toInt(16)
            } catch (e: Exception) {

            }
            return intValue
        }

        private var INSTANCE: API_3? = null

        /**
         * The instance is built once under a lock on the class, and the second null check keeps
         * two threads that both saw null from each creating one.
         */
        @JvmStatic
        val instance: API_3
            get() {
                if (INSTANCE == null) {
                    synchronized(API_3::class.java) {

                        if (INSTANCE == null) {
                            INSTANCE = API_3()
                        }
                    }
                }
                return INSTANCE!!
            }

    }

    //Command

    fun setThresholdValue(value: Int) {
        // Each setter sends a two-character key with its value, and the keys in use are 01–04,
        // 07–09 and 0D–0F.
        sendData("01", value)
    }

    fun setModeValue(value: Int) {
        sendData("02", value)
    }

    fun setRefreshValue(value: Int) {
        sendData("03", value)
    }

    fun setReversedColor(value: Int) {
        sendData("0D", value)
    }

    /**
     * Builds the frame as ASCII text, not binary. For example, value 10 becomes "a", is padded to
     * "0a", and setThresholdValue(10) writes the bytes of "5FF5010a000000000000A0FA". Hex digits
     * come out lowercase, and values above 0xFF give more than two digits, which lengthens the
     * frame.
     */
    private fun sendData(key: String, value: Int) {

        var values = Integer.toHexString(value)
        if (1 == values.length) {
            values = "0$values"
        }

        val header = "5FF5"
        val tail = "000000000000A0FA"

        val total_command = header + key + values + tail
        Log.i(TAG, "send  total_command:$total_command")
        // With no port the command is dropped, because reConnection only asks for permission and
        // the port opens later through the receiver.
        if (m_serial == null) {
            reConnection()
        } else {
            val commandByte = total_command.toByteArray()
            m_serial?.write(commandByte)
        }
    }

    fun setSpeedValue(value: Int) {
        sendData("04", value)
    }

    /**
     * Runs the same search as startUsbConnecting, but without logging when the device list is
     * empty.
     */
    private fun reConnection() {
        val usbDevices = m_usbManager.deviceList
        if (usbDevices.isEmpty()) {
            return
        }
        usbDevices.entries.forEach { (_, value) ->
            m_device = value
            val deviceProductId = m_device?.productId
            Log.i(TAG, "deviceProductId:$deviceProductId")
            if (deviceProductId != null && deviceProductId == 0x7523) {
                val mPermissionIntent =
                    PendingIntent.getBroadcast(
                        P6Application.appContext,
                        0, Intent(ACTION_USB_PERMISSION), 0
                    )
                m_usbManager.requestPermission(m_device, mPermissionIntent)
                Log.i(TAG, "connection successful")
                return
            } else {
                m_connection = null
                m_device = null
                Log.i(TAG, "unable to connect")
            }

        }
    }

    fun setFrontLightValue(value: Int) {
        sendData("07", value)
    }

    fun setLightTempeValue(value: Int) {
        sendData("08", value)

    }

    fun setLightValue(value: Int) {
        sendData("09", value)
    }

    fun sendScreenOrientationState(value: Int) {
        sendData("0F", value)
    }

    fun sendLockState(state: Int) {
        sendData("0E", state)
    }

}
