/*
 * Builds outgoing command frames as hex strings and parses incoming replies, passing the decoded
 * value to a single static listener. sendFormatInfo wraps a command and argument in fixed hex
 * text. receiveFormatInfo reads the code and value and calls the matching listener method. Replies
 * that arrive before a listener is registered are dropped.
 */
package com.peldevo.dslink.utils_1;

public class SerialValueInfo {
    private static final String TAG = SerialValueInfo.class.getSimpleName();
    /**
     * Shared by every caller; setting a listener replaces the previous one, and null means replies
     * are ignored.
     */
    public static SerialValueInfoChangeListener mSerialValueInfoChangeListener;

    public static void setOnSerialValueChanged(SerialValueInfoChangeListener listener) {
        mSerialValueInfoChangeListener = listener;
    }

    public static void removeSerialValueChanged() {
        if(mSerialValueInfoChangeListener != null) {
            mSerialValueInfoChangeListener = null;
        }
    }

    public static String sendFormatInfo(String command,String optional) {
        UsbSerialUtils.Utils_Log(TAG," sendFormatInfo command = "+command+" optional = "+optional);
        // For example, command "03" with optional "0A" gives "5FF5030A000000000000A0FA".
        String total_command = "5FF5"+command+optional+"000000000000A0FA";
        UsbSerialUtils.Utils_Log(TAG," sendFormatInfo total_command = "+total_command);
        return total_command;
    }

    // Command code is at chars 4-6, its hex value at chars 6-8
    public static String receiveFormatInfo(String commandRec) {
        // Every path returns null, so results reach callers only through the listener.
        UsbSerialUtils.Utils_Log(TAG," receiveFormatInfo commandRec = "+commandRec);
        // Without a listener the reply is not parsed at all.
        if (mSerialValueInfoChangeListener == null) {
            return null;
        }
        try {
            // A reply shorter than 8 characters throws here, and the method returns null.
            String command = commandRec.substring(4, 6);
            String optional = commandRec.substring(6, 8);
            // Codes are matched case-sensitively, so "0e" does not match "0E", and any code not
            // listed is ignored. For example, "5FF5030A..." yields code "03" and value 10, so
            // refreshInfoChanged(10) is called.
            switch (command) {
                case "01":
                    if (mSerialValueInfoChangeListener != null) {
                        mSerialValueInfoChangeListener.thresholdInfoChanged(getIntFromString(optional));
                    }
                    break;
                case "02":
                    mSerialValueInfoChangeListener.modeInfoChanged(getIntFromString(optional));
                    break;
                case "03":
                    mSerialValueInfoChangeListener.refreshInfoChanged(getIntFromString(optional));
                    break;
                case "04":
                    mSerialValueInfoChangeListener.speedInfoChanged(getIntFromString(optional));
                    break;
                case "07":
                    mSerialValueInfoChangeListener.frontLightInfoChanged(getIntFromString(optional));
                    break;
                case "09":
                    mSerialValueInfoChangeListener.lightInfoChanged(getIntFromString(optional));
                    break;
                case "0E":
                    mSerialValueInfoChangeListener.lockChanged(getIntFromString(optional));
            }
        }catch(IndexOutOfBoundsException e ) {
            return null;
        }
        return null;
    }

    /**
     * Parses the text as hex. Non-hex input is logged and yields 0, so it cannot be told apart
     * from a real 0.
     */
    private static int getIntFromString(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value,16);
        }catch(NumberFormatException e) {
            UsbSerialUtils.Utils_Log(TAG," getIntFromString exception = "+e.getLocalizedMessage());
        }
        return result;
    }
}
