/*
 * One eagerly created instance reports whether RetrieveForegroundService is among the running
 * services.
 */
package com.peldevo.dslink.utils_1

import android.app.ActivityManager
import android.content.Context
import com.peldevo.dslink.service.RetrieveForegroundService

class ServiceRunManager private constructor() {
    companion object {
        private val INSTANCE = ServiceRunManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }

    /**
     * Whether RetrieveForegroundService runs.
     */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE lists services without a cap; since Android 8 the call returns only the
        // caller's own services, which is enough for this check.
        return am.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == RetrieveForegroundService::class.java.name }
    }
}
