/*
 * Two ways to force AppListActivity.fontScale onto text sizing: getResources patches a Resources
 * object in place, while attachBaseContext builds a new context from a copied configuration.
 */
package com.peldevo.dslink.utils_1

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.peldevo.dslink.AppListActivity

/**
 * Holds the app's font scale at AppListActivity.fontScale whatever the system font size.
 */
object DisplayUtil {
    @Suppress("DEPRECATION")
    fun getResources(context: Context, resources: Resources): Resources {
        val config = resources.configuration
        // Skips the deprecated update when the scale already matches, so repeated calls do no work
        // after the first.
        if (config.fontScale != AppListActivity.fontScale) {
            config.fontScale = AppListActivity.fontScale
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        return resources
    }

    fun attachBaseContext(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.fontScale = AppListActivity.fontScale
        return context.createConfigurationContext(config)
    }
}
