/*
 * Forwards a seek bar's colour temperature position to the light, sending throttled updates while
 * dragging and the final value on release. Each send goes to API_3 first, then as two GattApi
 * messages built from the position in hex.
 */
package com.peldevo.dslink

import android.widget.SeekBar

import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.utils_1.SpUtils

internal class ColorTempSeekListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val pg = seekBar.progress
            // Only push updates on every fifth step while dragging
            if (pg % 5 == 0) {
                API_3.instance.setLightTempeValue(pg)
                // A one-digit hex value gets a zero pad, so 5 yields '1005' while 60 ('3c') yields
                // '103c'.
                val hexStr = Integer.toHexString(pg)
                if (hexStr.length == 1) {
                    GattApi.sendP6Meg("100$hexStr")
                    GattApi.send253Meg("5FF5080${hexStr}000000000000A0FA")
                } else {
                    GattApi.sendP6Meg("10$hexStr")
                    GattApi.send253Meg("5FF508${hexStr}000000000000A0FA")
                }
            }
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Sends whatever the position, skipping the fifth-step filter, so the last value always
     * reaches the device; then saves it under its own key.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val pg = seekBar.progress
        API_3.instance.setLightTempeValue(pg)
        val hexStr = Integer.toHexString(pg)
        if (hexStr.length == 1) {
            GattApi.sendP6Meg("100$hexStr")
            GattApi.send253Meg("5FF5080${hexStr}000000000000A0FA")
        } else {
            GattApi.sendP6Meg("10$hexStr")
            GattApi.send253Meg("5FF508${hexStr}000000000000A0FA")
        }

        SpUtils.putInt(P6Application.appContext, "colorTemperature", pg)
    }
}
