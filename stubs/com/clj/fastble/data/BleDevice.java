// Stand-in for FastBle's BleDevice: a Bluetooth device seen by a scan, named by its advertised name and MAC address.
package com.clj.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

@SuppressLint("MissingPermission")
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** May be null when the device advertises no name. */
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}
