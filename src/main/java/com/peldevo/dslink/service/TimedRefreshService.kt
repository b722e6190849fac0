/*
 * Runs RefreshUtil.checkLastRefreshTime at a fixed period, in seconds, read from the autoCleanTime
 * preference, for as long as the service lives; onDestroy cancels the timer.
 */
package com.peldevo.dslink.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.peldevo.dslink.utils_1.RefreshUtil
import com.peldevo.dslink.utils_1.SpUtils
import java.util.Timer
import java.util.TimerTask

class TimedRefreshService: Service(){
    override fun onCreate() {
        super.onCreate()
        startTime()
    }
    private var timer: Timer? = null

    private fun startTime() {
        val autoCleanTime = SpUtils.getInt(this, "autoCleanTime", 0)
        // A value of 0 or a missing key starts no timer. With 30, the first check runs after 30000
        // ms and then every 30000 ms.
        if(autoCleanTime!=0) {
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    RefreshUtil.checkLastRefreshTime()

                }
            }, (autoCleanTime*1000).toLong(), (autoCleanTime*1000).toLong())
        }
    }

    private fun stopTime(){
        timer?.cancel()
        timer = null
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTime()
    }
}
