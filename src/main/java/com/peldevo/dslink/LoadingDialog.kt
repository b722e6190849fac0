/*
 * A plain dialog whose whole content is the dialog_loading layout, set when the dialog is first
 * created.
 */
package com.peldevo.dslink

import android.app.Dialog
import android.content.Context
import android.os.Bundle

/**
 * Shown while a BLE scan runs.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
    }
}
