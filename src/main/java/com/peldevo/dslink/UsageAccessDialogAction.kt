/*
 * Dialog callback that opens the system usage access settings screen from the given activity; it
 * does not dismiss the dialog.
 */
package com.peldevo.dslink

import android.content.Intent
import android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS

import com.afollestad.materialdialogs.MaterialDialog

internal class UsageAccessDialogAction(private val activity: UsbSerialPortActivity) : (MaterialDialog) -> Unit {
    override fun invoke(md: MaterialDialog) {
        activity.startActivity(Intent(ACTION_USAGE_ACCESS_SETTINGS))
    }
}
