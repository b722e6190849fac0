/*
 * Writes msg to the Android log at info level under the given tag.
 */
package com.peldevo.dslink.utils_1;

import android.util.Log;

public class UsbSerialUtils {
    public static void Utils_Log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
