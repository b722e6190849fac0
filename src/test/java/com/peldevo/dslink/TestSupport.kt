package com.peldevo.dslink

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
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
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.db.ObjectBox
import com.peldevo.dslink.dialog.P6SelectDeviceDialog
import com.peldevo.dslink.utils_1.SpUtils
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assume
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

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

/** Starts the main screen as on any start after the first (no edition screen, no intro). */
fun mainScreen(): ActivityController<UsbSerialPortActivity> {
    SpUtils.putInt(app, "consentAgreement", 1)
    return Robolectric.buildActivity(UsbSerialPortActivity::class.java).setup()
}

fun grantBle() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE
)

/** Packets written to a BLE device, with the instance id of the service each one went to. */
class Written : ArrayList<ByteArray>() {
    val services = mutableListOf<Int>()
}

/**
 * Connects a BLE device through [connect] once BleManager is set up, with one service of
 * [instanceId] (or [services], in that order) and one characteristic each; returns every packet
 * then written to it.
 */
fun connectBle(
    connect: (BleDevice) -> Unit = GattApi::connectP6, name: String = "DS-LINK-01",
    instanceId: Int = 40, mac: String = "00:11:22:33:44:55", services: List<Int> = listOf(instanceId)
): Written {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    shadowOf(device).setName(name)
    connect(BleDevice(device))
    return serve(device, services)
}

/** Gives the gatt the app last opened to [device] these services, then connects it. */
fun serve(device: BluetoothDevice, services: List<Int> = listOf(40)): Written {
    val gatt = shadowOf(device).bluetoothGatts.last()
    for (id in services) {
        val service = BluetoothGattService(UUID.randomUUID(), id, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(service)
    }
    val written = Written()
    val inner = shadowOf(gatt).gattCallback
    shadowOf(gatt).gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
            inner.onConnectionStateChange(g, status, state)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = inner.onServicesDiscovered(g, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            written.add(shadowOf(g).latestWrittenBytes)
            written.services.add(c.service.instanceId)
            inner.onCharacteristicWrite(g, c, status)
        }
    }
    shadowOf(gatt).notifyConnection(device.address)
    main.idle()
    return written
}

/** A device named [name] (null: none) that the next BLE scan finds; a running scan never sees it. */
fun scanResult(name: String?, mac: String): BluetoothDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(mac)
    shadowOf(device).setName(name)
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
    return device
}

/** Runs the app's BLE scan to its end; returns the device dialog it then shows. */
fun scanEnd(): P6SelectDeviceDialog {
    main.idle()
    main.idleFor(Duration.ofMillis(3000))
    return ShadowDialog.getLatestDialog() as P6SelectDeviceDialog
}

/** Clicks the device dialog's item [i]. */
fun P6SelectDeviceDialog.pick(i: Int) {
    val list = findViewById<RecyclerView>(R.id.rvList)
    list.measure(0, 0)
    list.layout(0, 0, 480, 800)
    list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
}

fun List<ByteArray>.hex() = map { b -> b.joinToString("") { "%02x".format(it) } }
fun List<ByteArray>.ascii() = map { String(it) }

/** Lets the app's timer threads run, then the main thread's work they post. */
fun settle(ms: Long = 1000) {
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
 * Attaches [device] as the system would, then answers the app's permission request with [grant];
 * returns the port's connection shadow, or null when the app opened none.
 */
fun attachUsb(device: UsbDevice = usbDevice(), grant: Boolean = true): ShadowUsbDeviceConnection? {
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    main.idle()
    app.sendBroadcast(Intent(API_3.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant))
    main.idle()
    return API_3.m_connection?.let { shadowOf(it) }
}

/** Lets the main thread run what other threads post until [done] holds, for up to 5 s. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) settle(100)
}

/** Reads the next frame of 24 characters that the app wrote to the port. */
fun ShadowUsbDeviceConnection.frame(): String {
    check(outgoingDataStream.available() >= 24) { "no frame written" }
    return ByteArray(24).also { readOutgoingData(it) }.let { String(it) }
}

/** Builds the activity that this one started last, checking that it is a [T]. */
inline fun <reified T : Activity> Activity.opened(): T {
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(T::class.java.name, intent?.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** Builds the service of type [T] from the intent that started it. */
inline fun <reified T : Service> started(): ServiceController<T> {
    var intent: Intent
    do intent = shadowOf(app).nextStartedService while (intent.component?.className != T::class.java.name)
    return Robolectric.buildService(T::class.java, intent).create()
}

/** This view and every view under it that is a [T]. */
fun <T : View> View.all(type: Class<T>): List<T> = listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList()

/** Sets the app's [op] to [mode]. */
fun appOp(op: String, mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(op, Process.myUid(), app.packageName, mode)

/** Sets the app's usage-access op to [mode]. */
fun usageAccess(mode: Int) = appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, mode)

/** Sets up BLE without the main screen and connects a P6; returns the packets written to it. */
fun p6(): MutableList<ByteArray> {
    GattApi.init(app)
    return connectBle()
}

/** The latest dialog, AppCompat's or MaterialDialog, and a click on one of its buttons. */
fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
fun AlertDialog.press(which: Int) = getButton(which).performClick().also { main.idle() }
fun md() = ShadowDialog.getLatestDialog() as MaterialDialog
fun MaterialDialog.press(which: WhichButton) = view.buttonsLayout!!.actionButtons[which.index].performClick()
