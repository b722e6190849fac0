// Stand-in for FastBle's BleManager: scans for, connects to and writes to BLE devices through android.bluetooth.
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private BluetoothAdapter adapter;
    private Handler main;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private Runnable scanEnd;
    private final Map<String, Connection> connections = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        main = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        reConnectCount = count;
        reConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        connectOverTime = millis;
        return this;
    }

    public BleManager setOperateTimeout(long millis) {
        operateTimeout = millis;
        return this;
    }

    public void enableBluetooth() {
        if (adapter != null && !adapter.isEnabled()) adapter.enable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        Map<String, BleDevice> seen = new LinkedHashMap<>();
        Runnable end = () -> {
            stopScan();
            callback.onScanFinished(new ArrayList<>(seen.values()));
        };
        scanEnd = end;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                if (seen.putIfAbsent(device.getMac(), device) == null) main.post(() -> callback.onScanning(device));
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                if (scanEnd == end) main.post(end);
            }
        };
        main.post(() -> callback.onScanStarted(true));
        main.postDelayed(end, scanRule.getScanTimeOut());
        scanner.startScan(scanCallback);
    }

    private void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback);
        if (scanEnd != null) main.removeCallbacks(scanEnd);
        scanCallback = null;
        scanEnd = null;
    }

    public void connect(String mac, BleGattCallback callback) {
        // Returns nothing and does not check that Bluetooth is on, unlike FastBle's connect, which
        // returns the BluetoothGatt and reports onConnectFail when Bluetooth is disabled.
        Connection connection = new Connection(new BleDevice(adapter.getRemoteDevice(mac)), callback);
        Connection old = connections.put(mac, connection);
        if (old != null) old.close(true, BluetoothGatt.GATT_SUCCESS);
        main.post(callback::onStartConnect);
        connection.open();
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return c == null || c.gatt == null ? new ArrayList<>() : c.gatt.getServices();
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (c == null || !c.connected) {
            main.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "device not connected")));
            return;
        }
        BluetoothGattCharacteristic characteristic = null;
        try {
            BluetoothGattService service = c.gatt.getService(UUID.fromString(serviceUuid));
            if (service != null) characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException e) {
            log("bad uuid " + e.getMessage());
        }
        if (characteristic == null) {
            main.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "characteristic not found")));
            return;
        }
        Write w = new Write();
        w.characteristic = characteristic;
        w.callback = callback;
        // A null data array throws NullPointerException here, unlike FastBle, which reports
        // onWriteFailure for null data.
        for (int i = 0; i == 0 || i < data.length; i += splitWriteNum) {
            w.packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + splitWriteNum)));
        }
        main.post(() -> {
            c.writes.add(w);
            if (c.writes.size() == 1) c.sendNext();
        });
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) c.close(true, BluetoothGatt.GATT_SUCCESS);
        connections.clear();
    }

    public void destroy() {
        if (main != null) stopScan();
        disconnectAllDevice();
    }

    private void log(String msg) {
        if (log) Log.d("BleManager", msg);
    }

    private static final class Write {
        BluetoothGattCharacteristic characteristic;
        List<byte[]> packets = new ArrayList<>();
        BleWriteCallback callback;
        int done;
    }

    /** One device link. Gatt events are handed to the main thread; events of a replaced gatt are dropped. */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final ArrayDeque<Write> writes = new ArrayDeque<>();
        final Runnable reopen = this::open;
        final Runnable connectTimeout = () -> fail("connect timed out", BleException.ERROR_CODE_TIMEOUT);
        final Runnable writeTimeout = () -> writeFailed(BleException.ERROR_CODE_TIMEOUT, "write timed out");
        BluetoothGatt gatt;
        boolean connected;
        int retries = reConnectCount;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            main.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, false, this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (g != gatt) return;
                if (!connected && status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) fail("service discovery not started", BleException.ERROR_CODE_GATT);
                } else if (!connected) {
                    fail("connect failed, status " + status, BleException.ERROR_CODE_GATT);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close(false, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed, status " + status, BleException.ERROR_CODE_GATT);
                    return;
                }
                main.removeCallbacks(connectTimeout);
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                Write w = writes.peek();
                if (g != gatt || w == null || w.characteristic != characteristic) return;
                main.removeCallbacks(writeTimeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed(BleException.ERROR_CODE_GATT, "write failed, status " + status);
                    return;
                }
                byte[] packet = w.packets.get(w.done++);
                if (w.done == w.packets.size()) writes.poll();
                w.callback.onWriteSuccess(w.done, w.packets.size(), packet);
                sendNext();
            });
        }

        /** A connect attempt failed: retry while retries are left, else report it. */
        void fail(String why, int code) {
            log(why);
            main.removeCallbacks(connectTimeout);
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
            if (retries-- > 0) {
                main.postDelayed(reopen, reConnectInterval);
                return;
            }
            connections.remove(device.getMac(), this);
            callback.onConnectFail(device, new BleException(code, why));
        }

        /** Ends the link; active when the app asked for it. Reports a disconnect only after a connect succeeded. */
        void close(boolean active, int status) {
            main.removeCallbacks(connectTimeout);
            main.removeCallbacks(reopen);
            connections.remove(device.getMac(), this);
            BluetoothGatt g = gatt;
            gatt = null;
            if (g == null) return;
            if (active) g.disconnect();
            g.close();
            if (!writes.isEmpty()) writeFailed(BleException.ERROR_CODE_OTHER, "device disconnected");
            if (connected) {
                connected = false;
                callback.onDisConnected(active, device, g, status);
            }
        }

        void sendNext() {
            Write w = writes.peek();
            if (w == null) return;
            if (gatt == null) {
                writeFailed(BleException.ERROR_CODE_OTHER, "device not connected");
                return;
            }
            byte[] packet = w.packets.get(w.done);
            main.postDelayed(writeTimeout, operateTimeout);
            boolean sent;
            if (Build.VERSION.SDK_INT >= 33) {
                sent = gatt.writeCharacteristic(w.characteristic, packet, w.characteristic.getWriteType())
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                w.characteristic.setValue(packet);
                sent = gatt.writeCharacteristic(w.characteristic);
            }
            if (!sent) writeFailed(BleException.ERROR_CODE_GATT, "write refused");
        }

        void writeFailed(int code, String why) {
            log(why);
            main.removeCallbacks(writeTimeout);
            Write w = writes.poll();
            if (w != null) w.callback.onWriteFailure(new BleException(code, why));
            sendNext();
        }
    }
}
