/*
 * Initialises ObjectBox at startup and exposes the application context, which only this class can
 * set; lastRefreshTime starts at class load time.
 */
package com.peldevo.dslink

import android.app.Application
import android.content.Context
import com.peldevo.dslink.db.ObjectBox

class P6Application : Application() {
    companion object{
        var appContext: Context? = null
            private set
        var lastRefreshTime = System.currentTimeMillis()
    }

    override fun onCreate() {
        super.onCreate()
        ObjectBox.init(this)
        appContext = applicationContext
    }
}
