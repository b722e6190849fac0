package com.peldevo.dslink

import com.peldevo.dslink.bluetooth.GattApi

import java.util.TimerTask

internal class ProgressSendTask(private val speed: Int) : TimerTask() {
    override fun run() {
        GattApi.sendP6Meg("100001")
        // speed is inserted in decimal with no padding, e.g. 5 yields "5FF50405" plus the fixed
        // tail.
        GattApi.send253Meg("5FF5040${speed}000000000000A0FA")
    }
}
