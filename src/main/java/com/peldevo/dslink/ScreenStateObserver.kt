/*
 * Mirrors screen events to the device: screen on and unlock both report lock state 0 and send
 * '3001', while screen off reports 1 and sends '3002'.
 */
package com.peldevo.dslink

import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.service.ScreenListener

internal class ScreenStateObserver : ScreenListener.ScreenStateListener {
    override fun onScreenOn() {
        API_3.instance.sendLockState(0)
        GattApi.sendP6Meg("3001")
    }

    override fun onScreenOff() {
        API_3.instance.sendLockState(1)
        GattApi.sendP6Meg("3002")
    }

    override fun onUserPresent() {
        API_3.instance.sendLockState(0)
        GattApi.sendP6Meg("3001")
    }
}
