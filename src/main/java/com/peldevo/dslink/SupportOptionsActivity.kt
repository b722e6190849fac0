/*
 * Shows a single switch that, once turned on, sends the fixed message "141c11" through GattApi and
 * closes the page; turning it off does nothing, and no state is saved.
 */
package com.peldevo.dslink

import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.peldevo.dslink.bluetooth.GattApi

class SupportOptionsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_options)

        findViewById<SwitchCompat>(R.id.scTouchOptimization).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                GattApi.sendP6Meg("141c11")
                finish()
            }
        }


    }
}
