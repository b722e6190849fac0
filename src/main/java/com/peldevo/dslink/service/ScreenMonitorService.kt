/*
 * A started service that, for as long as it runs, hands ACTION_CONFIGURATION_CHANGED broadcasts to
 * a ScreenBroadcastReceive built with this service.
 */
package com.peldevo.dslink.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import com.peldevo.dslink.broadcast.ScreenBroadcastReceive

/**
 * While it runs, rotations reach ScreenBroadcastReceive through configuration changes.
 */
class ScreenMonitorService : Service() {
    private var receiver: ScreenBroadcastReceive? = null

    override fun onCreate() {
        super.onCreate()
        receiver = ScreenBroadcastReceive(this)
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the service.
        registerReceiver(receiver, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind.
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
