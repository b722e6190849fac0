/*
 * Receives integer values decoded from device replies, one callback per reported setting;
 * SerialValueInfo picks the method from the reply's command code.
 */
package com.peldevo.dslink.utils_1;

public interface SerialValueInfoChangeListener {
    void thresholdInfoChanged(int threshold);

    void modeInfoChanged(int mode);

    void refreshInfoChanged(int count);

    void speedInfoChanged(int speed);

    void frontLightInfoChanged(int frontLightSta);

    void lightInfoChanged(int lightSta);

    void lightTemperatureInfoChanged(int temperature);

    void lockChanged(int lockSta);

    void mcuVersionInfo(int version);
}
