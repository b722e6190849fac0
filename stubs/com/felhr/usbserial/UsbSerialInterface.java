// Stand-in for felhr UsbSerial's UsbSerialInterface: serial line setting values and the read callback type.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /** Receives each chunk of bytes the device sends, on the reader thread. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
