/*
 * Checks once a second which app is in the foreground and, when it changes, applies that app's
 * stored settings. On a change it may first ask RefreshUtil for a refresh. It then looks the
 * package up in AppSetDbUtil and, if the entry is in effect, stores speed, mode and contrast
 * through API_3 and sends them with GattApi. currentPackageName keeps the last package seen, so
 * the work runs only on a change.
 */
package com.peldevo.dslink.service

import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder
import com.peldevo.dslink.P6Application
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.db.AppSetDbUtil
import com.peldevo.dslink.utils_1.RefreshUtil
import com.peldevo.dslink.utils_1.SpUtils
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class RetrieveForegroundService: Service() {

    private val TAG = RetrieveForegroundService::class.java.simpleName
    private var timer: CountDownTimer?=null

    companion object{
        /**
         * Returns the package of the last ACTIVITY_RESUMED event in the past month, or null when
         * there is none.
         */
        fun getForegroundPackageName(context: Context): String? {
            val c = Calendar.getInstance()
            val currentTimeMillis = c.timeInMillis
            c.add(Calendar.MONTH, -1)
            val oldTime = c.timeInMillis
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val usageEvents = usageStatsManager.queryEvents(oldTime, currentTimeMillis)
            val event = UsageEvents.Event()
            var lastForegroundPn: String? = null
            // The last app brought to the foreground within the past month wins
            while(usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    lastForegroundPn = event.packageName
                }
            }
            return lastForegroundPn
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Starts as this app's own package, so the first tick counts as a change unless this app is in
     * front.
     */
    private var currentPackageName:String?="com.peldevo.dslink"
    override fun onCreate() {
        super.onCreate()
        if(timer==null){
            // Int.MAX_VALUE milliseconds is about 24.8 days, so ticks run every second for that
            // long; onFinish does nothing.
            timer=object :CountDownTimer(Int.MAX_VALUE.toLong(), 1000){
                override fun onTick(millisUntilFinished: Long) {
                    val intelligenceClean = SpUtils.getInt(this@RetrieveForegroundService, "intelligenceClean", 0)
                    var foregroundPackageName = getForegroundPackageName(this@RetrieveForegroundService)
                    // A null result also differs from a non-null current package, so it counts as
                    // a change and is stored.
                    if(currentPackageName!=foregroundPackageName) {
                        // RefreshUtil still skips the refresh unless more than 5000 ms have passed
                        // since lastRefreshTime.
                        if (intelligenceClean == 1) {
                            RefreshUtil.checkLastRefreshTime()
                        }
                        val queryEntity = AppSetDbUtil.query(foregroundPackageName)
                        if (queryEntity!=null && queryEntity.effect){
                            API_3.instance.setSpeedValue(queryEntity.speed)
                            API_3.instance.setModeValue(queryEntity.mode)
                            API_3.instance.setThresholdValue(queryEntity.contrast)
                            // Speed goes out at once, mode at 250 ms and contrast at 500 ms, so
                            // the three messages are spaced apart. One Timer thread sends both and
                            // ends after the last.
                            GattApi.sendP6Meg("10030" + queryEntity.speed)
                            val sendTimer = Timer()
                            sendTimer.schedule(object : TimerTask() {
                                override fun run() {
                                    GattApi.sendP6Meg("10010" + queryEntity.mode)
                                }
                            }, 250)
                            sendTimer.schedule(object : TimerTask() {
                                override fun run() {
                                    GattApi.sendP6Meg("10020" + queryEntity.contrast)
                                    sendTimer.cancel()
                                }
                            }, 500)

                            // Setting the time here makes any refresh check in the next 5000 ms
                            // skip.
                            P6Application.lastRefreshTime = System.currentTimeMillis()
                        }
                // Updated on every change, even when no entry is found or it is not in effect, so
                // the same package is not looked up again each tick.
                currentPackageName=foregroundPackageName
                    }
                }
                override fun onFinish() {
                }
            }
        timer?.start()
    }
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

}
