/*
 * Wraps the FastBle BleManager singleton to scan for, connect to and write to Bluetooth LE devices
 * of three kinds, and reports progress through two listener interfaces. init must run before any
 * other call. scan filters the results by advertised name into the shared bleDeviceArr and hands
 * that list to the listener chosen by type. Each connect method stores the connected device, the
 * service whose instanceId matches a fixed value, and that service's characteristics in this
 * object's fields. The send methods then read those fields and write to the first characteristic,
 * so one device of each kind is tracked at a time.
 */
package com.peldevo.dslink.bluetooth

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.peldevo.dslink.utils_1.Hex

object GattApi {

    /**
     * Callbacks that scan calls when given TYPE_P6, and that connectP6, connect253, sendP6Meg and
     * send253Meg call, all through the single instance held in mP6GattStateListener.
     */
    interface P6GattStateListener {
        fun onP6ScanStart()
        fun onP6ScanComplete(scanResultList: ArrayList<BleDevice>)
        fun onP6Connecting()
        fun onP6ConnectComplete(name: String)
        fun onP6ConnectFail()
        fun onP6DisConnect()
        fun onP6SendMsgComplete()
        fun onP6SendMsgFail(exception: String)
    }

    /**
     * Counterpart callbacks that scan calls for any type other than TYPE_P6, and that connectTouch
     * calls.
     */
    interface TouchGattStateListener {
        fun onTouchScanStart()
        fun onTouchScanComplete(scanResultList: ArrayList<BleDevice>)
        fun onTouchConnecting()
        fun onTouchConnectComplete(name:String)
        fun onTouchConnectFail()
        fun onTouchDisConnect()
        fun onTouchSendMsgComplete()
        fun onTouchSendMsgFail(exception: String)
    }
    const val TAG: String = "GATT_API"

    /**
     * Each is set when its connect succeeds. The send methods write only while their device is
     * non-null, and the P6 and 253 devices are reset to null when they disconnect.
     */
    var mP6BleDevice: BleDevice? = null
    var mTouchBleDevice: BleDevice? = null
    var m253BleDevice: BleDevice? = null

    /**
     * A shared list that is reused: each finished scan clears and refills this same instance
     * before passing it to a listener, so a listener that keeps the reference sees it change on
     * the next scan.
     */
    var bleDeviceArr = ArrayList<BleDevice>()

    var mP6GattService: BluetoothGattService? = null
    var mTouchGattService: BluetoothGattService? = null
    var m253GattService: BluetoothGattService? = null


    /**
     * Characteristics of the matched service. The send methods write to element 0, so they rely on
     * a successful connect having filled the list.
     */
    var mP6GattCharacteristic: List<BluetoothGattCharacteristic> = mutableListOf()
    var mTouchGattCharacteristic: List<BluetoothGattCharacteristic> = mutableListOf()
    var m253GattCharacteristic: List<BluetoothGattCharacteristic> = mutableListOf()

    /**
     * Values passed to scan to pick the name filter and the listener. TYPE_253U has no name
     * branch, so a scan with it adds no devices and reports an empty list to the touch listener.
     */
    const val TYPE_P6 = 1
    const val TYPE_TOUCH = 2
    const val TYPE_253U = 3


    var mP6GattStateListener : P6GattStateListener? = null
    var mTouchGattStateListener : TouchGattStateListener? = null

    /**
     * Call once, with the Application, before scan or connect. Sets one reconnect attempt after
     * 3000 ms, splits writes into 25-byte packets, uses a 10000 ms connect timeout and a 5000 ms
     * operation timeout, then asks to enable the adapter.
     */
    fun init(app: Application) {
        BleManager.getInstance().init(app)
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(1, 3000)
            .setSplitWriteNum(25)
            .setConnectOverTime(10000)
            .setOperateTimeout(5000)
        BleManager.getInstance().enableBluetooth()


        // Each scan stops after 3000 ms, and onScanFinished then delivers the whole result list at
        // once.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(3000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    /**
     * Routes every scan event to exactly one listener: TYPE_P6 goes to mP6GattStateListener and
     * any other value goes to mTouchGattStateListener. Devices are reported only when the scan
     * finishes, not one at a time.
     */
    fun scan(type: Int) {
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                if(type == TYPE_P6){
                    mP6GattStateListener?.onP6ScanStart()
                }else {
                    mTouchGattStateListener?.onTouchScanStart()
                }
            }

            override fun onScanning(bleDevice: BleDevice) {

            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {

                // Clearing first keeps results from piling up across scans.
                bleDeviceArr.clear()
                if (scanResultList.isNotEmpty()) {
                    for (bleDevice in scanResultList) {
                        // Devices that advertise no name are dropped before any name test.
                        if (bleDevice.name != null) {
                            if (type == TYPE_P6) {
                                // The substring tests are case-sensitive. For example, a device
                                // named "DS-Link-Touch" fails the "DS-LINK" test here and is kept
                                // only by the touch branch.
                                if (bleDevice.name.contains("DS-LINK") || bleDevice.name.contains(
                                        "Paperlike U"
                                    )
                                ) {
                                    bleDeviceArr.add(bleDevice)
                                }
                            }

                            if (type == TYPE_TOUCH) {
                                if (bleDevice.name.contains("DS-Link-Touch")) {
                                    bleDeviceArr.add(bleDevice)
                                }
                            }
                        }
                    }
                }

                // The listener is called even when no device matched, and then gets an empty list.
                if(type == TYPE_P6){
                    mP6GattStateListener?.onP6ScanComplete(bleDeviceArr)
                }else {
                    mTouchGattStateListener?.onTouchScanComplete(bleDeviceArr)
                }
            }
        })
    }

    /**
     * Connects by MAC address. FastBle delivers the callbacks asynchronously, and they move
     * mP6GattStateListener through connecting and then complete, fail or disconnect.
     */
    fun connectP6(bleDevice: BleDevice){
        BleManager.getInstance().connect(bleDevice.mac, object : BleGattCallback() {
            override fun onStartConnect() {
                Log.e(TAG,"onStartConnect")
                mP6GattStateListener?.onP6Connecting()
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Log.e(TAG,"onConnectFail $exception")
                mP6GattStateListener?.onP6ConnectFail()
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.e(TAG,"onConnectSuccess")
                mP6BleDevice = bleDevice

                // Picks the service whose instanceId equals 40. If several match, the last one
                // wins. If none matches, the service and characteristic fields keep whatever an
                // earlier connection stored.
                val gattServices = BleManager.getInstance().getBluetoothGattServices(mP6BleDevice)
                for (bluetoothGattService: BluetoothGattService in gattServices) {
                    if (bluetoothGattService.instanceId == 40) {
                        mP6GattService = bluetoothGattService
                        mP6GattCharacteristic = bluetoothGattService.characteristics
                    }
                }
                // mP6BleDevice was set just above, so the non-null assertion holds at this point.
                mP6GattStateListener?.onP6ConnectComplete(mP6BleDevice!!.name)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.e(TAG,"onDisConnected")
                // With the device cleared, sendP6Meg does nothing until the next successful
                // connect.
                mP6BleDevice = null
                mP6GattStateListener?.onP6DisConnect()
            }
        })
    }

    /**
     * Follows the same flow as connectP6, but stores its results in the m253 fields, matches
     * service instanceId 22, and reports through mP6GattStateListener.
     */
    fun connect253(bleDevice: BleDevice){
        BleManager.getInstance().connect(bleDevice.mac, object : BleGattCallback() {
            override fun onStartConnect() {
                Log.e(TAG,"onStartConnect")
                mP6GattStateListener?.onP6Connecting()
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Log.e(TAG,"onConnectFail $exception")
                mP6GattStateListener?.onP6ConnectFail()
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.e(TAG,"onConnectSuccess")
                m253BleDevice = bleDevice

                val gattServices = BleManager.getInstance().getBluetoothGattServices(m253BleDevice)
                for (bluetoothGattService: BluetoothGattService in gattServices) {
                    if (bluetoothGattService.instanceId == 22) {
                        m253GattService = bluetoothGattService
                        m253GattCharacteristic = bluetoothGattService.characteristics
                    }
                }
                mP6GattStateListener?.onP6ConnectComplete(m253BleDevice!!.name)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.e(TAG,"onDisConnected")
                // With m253BleDevice cleared, send253Meg does nothing until a reconnect.
                m253BleDevice = null
                mP6GattStateListener?.onP6DisConnect()
            }
        })
    }


    fun disP6Connect(type: Int){
    }

    /**
     * Connects the touch device, matches service instanceId 40 into the mTouch fields, and reports
     * through mTouchGattStateListener.
     */
    fun connectTouch(bleDevice: BleDevice){
        BleManager.getInstance().connect(bleDevice.mac, object : BleGattCallback() {
            override fun onStartConnect() {
                Log.e(TAG,"onStartConnect")
                mTouchGattStateListener?.onTouchConnecting()
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Log.e(TAG,"onConnectFail${exception.description}")
                mTouchGattStateListener?.onTouchConnectFail()
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.e(TAG,"onConnectSuccess")
                mTouchBleDevice = bleDevice
                val gattServices = BleManager.getInstance().getBluetoothGattServices(mTouchBleDevice)
                for (bluetoothGattService: BluetoothGattService in gattServices) {
                    if (bluetoothGattService.instanceId == 40) {
                        mTouchGattService = bluetoothGattService
                        mTouchGattCharacteristic = bluetoothGattService.characteristics
                    }
                }
                mTouchGattStateListener?.onTouchConnectComplete(mTouchBleDevice!!.name)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                // Logs whether the disconnect was requested locally, and the status code, before
                // notifying the listener.
                Log.e(TAG,"onDisConnected$isActiveDisConnected" + "code=$status")
                mTouchGattStateListener?.onTouchDisConnect()
            }
        })
    }

    /**
     * Expects str as hexadecimal text, which Hex.hexStringToBytes turns into bytes, and writes
     * them to the first characteristic of mP6GattService. Does nothing when no P6 device is
     * stored. The current and total counts in onWriteSuccess are ignored.
     */
    fun sendP6Meg(str: String) {
        if (mP6BleDevice != null) {
            BleManager.getInstance().write(
                mP6BleDevice,
                mP6GattService?.uuid.toString(),
                mP6GattCharacteristic[0].uuid.toString(),
                Hex.hexStringToBytes(str),
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                        mP6GattStateListener?.onP6SendMsgComplete()
                    }

                    override fun onWriteFailure(exception: BleException) {
                        mP6GattStateListener?.onP6SendMsgFail("code = ${exception.code} description = ${exception.description}")
                    }
                })
        }
    }

    /**
     * Unlike sendP6Meg, sends the string's raw bytes through toByteArray, which uses UTF-8 by
     * default in Kotlin, instead of hex-decoding it. For example, "AB" becomes the two bytes 65
     * and 66 rather than the single byte 0xAB.
     */
    fun send253Meg(str: String) {
        if (m253BleDevice != null) {
            BleManager.getInstance().write(
                m253BleDevice,
                m253GattService?.uuid.toString(),
                m253GattCharacteristic[0].uuid.toString(),
                str.toByteArray(),
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                        // Logs each written byte as a signed decimal value, so bytes above 0x7F
                        // appear as negative numbers.
                        justWrite.forEach {
                            Log.e(TAG,it.toString())
                        }
                        mP6GattStateListener?.onP6SendMsgComplete()
                    }

                    override fun onWriteFailure(exception: BleException) {
                        mP6GattStateListener?.onP6SendMsgFail("code = ${exception.code} description = ${exception.description}")
                    }
                })
        }
    }

    /**
     * Replaces any earlier listener, since only one P6 listener is held at a time.
     */
    fun setP6GattListener(listener: P6GattStateListener){
        mP6GattStateListener = listener
    }

    /**
     * Replaces any earlier touch listener, since only one is held at a time.
     */
    fun setTouchGattListener(listener: TouchGattStateListener){
        mTouchGattStateListener = listener
    }

}
