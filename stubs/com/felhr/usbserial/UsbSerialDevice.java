// Stand-in for felhr UsbSerial's UsbSerialDevice: a serial port over a USB device's bulk endpoints, with CDC line settings.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int TIMEOUT = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;
    private volatile boolean reading;
    /** CDC line coding: rate (4 bytes, little endian), stop bits, parity, data bits. */
    private final byte[] lineCoding = {0, (byte) 0x96, 0, 0, 0, 0, 8};

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Null when either the device or its connection is missing. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return device == null || connection == null ? null : new UsbSerialDevice(device, connection);
    }

    /** Claims the first interface that has a bulk IN and a bulk OUT endpoint. */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            in = null;
            out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null && connection.claimInterface(candidate, true)) {
                usbInterface = candidate;
                return true;
            }
        }
        return false;
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) lineCoding[i] = (byte) (baudRate >> (8 * i));
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == STOP_BITS_1 ? 0 : 2);
        sendLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    /** Only "off" exists here: DTR and RTS are raised and left up (CDC SET_CONTROL_LINE_STATE). */
    public void setFlowControl(int flowControl) {
        connection.controlTransfer(0x21, 0x22, 0x03, usbInterface.getId(), null, 0, TIMEOUT);
    }

    private void sendLineCoding() {
        connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, TIMEOUT);
    }

    /**
     * Starts a daemon thread that waits for one IN packet at a time (up to the endpoint's max packet size)
     * and hands each non-empty one to the callback, until close().
     */
    public void read(UsbReadCallback callback) {
        UsbRequest r = new UsbRequest();
        if (!r.initialize(connection, in)) return;
        request = r;
        reading = true;
        int size = in.getMaxPacketSize() > 0 ? in.getMaxPacketSize() : 64;
        Thread reader = new Thread(() -> {
            while (reading) {
                ByteBuffer buffer = ByteBuffer.allocate(size);
                if (!r.queue(buffer) || connection.requestWait() != r) break;
                if (reading && buffer.position() > 0) {
                    callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        }, "UsbSerialReader");
        reader.setDaemon(true);
        reader.start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(out, data, data.length, TIMEOUT);
    }

    /** Stops the reader, releases the interface and closes the connection. */
    public void close() {
        reading = false;
        if (request != null) request.cancel();
        if (usbInterface != null) connection.releaseInterface(usbInterface);
        connection.close();
        if (request != null) request.close();
        request = null;
    }
}
