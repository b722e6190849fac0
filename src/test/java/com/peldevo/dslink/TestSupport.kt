package com.peldevo.dslink

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.db.ObjectBox
import org.junit.Assume
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

// Shared by the tests: the app's static state reset, the ObjectBox check, and the BLE and USB
// devices driven through Robolectric's shadows.

val app: Application get() = RuntimeEnvironment.getApplication()
val main get() = shadowOf(Looper.getMainLooper())

private val storeLoads by lazy { runCatching { ObjectBox.get() }.isSuccess }

/** ObjectBox's native library is served for Linux x86_64 only: store tests are skipped elsewhere. */
fun assumeStore() = Assume.assumeTrue("ObjectBox native library not loadable here", storeLoads)

/** Clears the device state that the app keeps in statics from an earlier test. */
fun resetDevices() {
    BleManager.getInstance().destroy()
    GattApi.mP6BleDevice = null
    GattApi.m253BleDevice = null
    GattApi.mTouchBleDevice = null
    API_3.m_serial = null
    API_3.m_device = null
    API_3.m_connection = null
}

fun grantBle() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE
)

/**
 * Connects a BLE device through [connect] once BleManager is set up, with one service of
 * [instanceId] and one characteristic; returns every packet then written to it.
 */
fun connectBle(
    connect: (BleDevice) -> Unit = GattApi::connectP6, name: String = "DS-LINK-01",
    instanceId: Int = 40, mac: String = "00:11:22:33:44:55"
): MutableList<ByteArray> {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    shadowOf(device).setName(name)
    connect(BleDevice(device))
    val gatt = shadowOf(device).bluetoothGatts.last()
    val service = BluetoothGattService(UUID.randomUUID(), instanceId, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    shadowOf(gatt).addDiscoverableService(service)
    val written = mutableListOf<ByteArray>()
    val inner = shadowOf(gatt).gattCallback
    shadowOf(gatt).gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
            inner.onConnectionStateChange(g, status, state)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = inner.onServicesDiscovered(g, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            written.add(shadowOf(g).latestWrittenBytes)
            inner.onCharacteristicWrite(g, c, status)
        }
    }
    shadowOf(gatt).notifyConnection(mac)
    main.idle()
    return written
}

fun List<ByteArray>.hex() = map { b -> b.joinToString("") { "%02x".format(it) } }
fun List<ByteArray>.ascii() = map { String(it) }

/** Lets the app's timer threads run, then the main thread's work they post. */
fun settle(ms: Long = 700) {
    Thread.sleep(ms)
    main.idle()
}

val usbManager get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

/** A USB serial device with one bulk IN and one bulk OUT endpoint of [packet] bytes. */
fun usbDevice(productId: Int = 0x7523, packet: Int = 24): UsbDevice {
    val itf = UsbInterface(0, 0, "serial", 255, 0, 0)
    itf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packet, 0),
        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, packet, 0)))
    val cfg = UsbConfiguration(1, "c", 0, 50)
    cfg.setInterfaces(arrayOf(itf))
    return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, productId, 255, 0, 0, "m", "p", "1",
        arrayOf(cfg), "sn", false, false, false, false, false)
        .build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
}

/**
 * Attaches [device] as the system would, then answers the app's permission request with a grant;
 * returns the port's connection shadow, or null when the app opened none.
 */
fun attachUsb(device: UsbDevice = usbDevice()): ShadowUsbDeviceConnection? {
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    main.idle()
    app.sendBroadcast(Intent(API_3.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    main.idle()
    return API_3.m_connection?.let { shadowOf(it) }
}

/** Reads the next frame of 24 characters that the app wrote to the port. */
fun ShadowUsbDeviceConnection.frame(): String {
    check(outgoingDataStream.available() >= 24) { "no frame written" }
    return ByteArray(24).also { readOutgoingData(it) }.let { String(it) }
}
