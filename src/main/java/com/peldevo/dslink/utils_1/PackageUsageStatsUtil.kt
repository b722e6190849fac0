/*
 * Reports whether this app may read usage statistics by checking the GET_USAGE_STATS app operation
 * for its own uid and package.
 */
package com.peldevo.dslink.utils_1

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

object PackageUsageStatsUtil {

    @Suppress("DEPRECATION")
    fun canUsageStats(context: Context): Boolean {
        val appOpsManager =
            context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Android Q and later use unsafeCheckOpNoThrow; older releases use the deprecated
        // checkOpNoThrow.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        } else {
            appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        }
        // MODE_DEFAULT defers to the PACKAGE_USAGE_STATS permission check; any other mode grants
        // access only if it is MODE_ALLOWED, so MODE_IGNORED or MODE_ERRORED give false.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

}
