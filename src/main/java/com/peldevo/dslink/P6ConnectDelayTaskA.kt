/*
 * TimerTask that sends one fixed P6 message through GattApi.
 */
package com.peldevo.dslink

import com.peldevo.dslink.bluetooth.GattApi

import java.util.TimerTask

internal class P6ConnectDelayTaskA : TimerTask() {
    override fun run() {
        GattApi.sendP6Meg("141301")
    }
}
