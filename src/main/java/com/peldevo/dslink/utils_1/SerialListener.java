/*
 * Callbacks for serial link events: connect, failed connect, bytes read and I/O errors.
 */
package com.peldevo.dslink.utils_1;

public interface SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialIoError(Exception e);
}
