/*
 * Controls two touch options on the connected device and a border size, restoring their saved
 * state from SpUtils and sending fixed messages through GattApi.sendP6Meg when they change. The
 * switch states are restored before their listeners are attached, so opening the screen sends
 * nothing. The border size is sent as the seek bar position in two hex digits after the prefix
 * "1412", while SpUtils keeps that position plus one. Enabling the border option also resends the
 * saved size and moves the bar to match it.
 */
package com.peldevo.dslink

import android.os.Bundle
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.utils_1.SpUtils

/**
 * 触控优化页面
 */
class TouchOptimizationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_touch_optimization)

        findViewById<ImageView>(R.id.ivHome).setOnClickListener { finish() }
        val extBorderEn = SpUtils.getBoolean(this, "ext_border_en", false)
        findViewById<SwitchCompat>(R.id.scTouchOptimization).isChecked = extBorderEn
        findViewById<SwitchCompat>(R.id.scYOptimization).isChecked = SpUtils.getBoolean(this, "ext_y_en", false)

        findViewById<SwitchCompat>(R.id.scTouchOptimization).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                openExtBorder()
            } else {
                closeExtBorder()
            }
        }
        findViewById<SwitchCompat>(R.id.scYOptimization).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                openY()
            } else {
                closeY()
            }
        }
        // 保存的值比进度条位置大1
        val extBorderSize =
            SpUtils.getInt(P6Application.appContext, "ext_border_size", 0)
        findViewById<SeekBar>(R.id.sbTouchOptimization).progress = extBorderSize - 1
        findViewById<SeekBar>(R.id.sbTouchOptimization).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Sending happens only when the drag ends, not on every progress change; for example,
            // progress 10 gives hex "a", which is sent as "14120a" and saved as 11, while progress
            // 26 gives "1a", which is sent as "14121a" and saved as 27.
            override fun onStopTrackingTouch(seekBar: SeekBar) {

                val hexStr = Integer.toHexString(seekBar.progress)
                if (hexStr.length == 1) {
                    GattApi.sendP6Meg("14120$hexStr")
                } else {
                    GattApi.sendP6Meg("1412$hexStr")
                }
                SpUtils.putInt(P6Application.appContext, "ext_border_size", seekBar.progress + 1)

            }
        })
    }

    /**
     * The enable message "141301" goes out before the size, and the saved flag is set only after
     * both have been sent.
     */
    private fun openExtBorder() {
        GattApi.sendP6Meg("141301")
        val extBorderSize =
            SpUtils.getInt(P6Application.appContext, "ext_border_size", 0)
        // This sends the bar position, one less than the stored size. With the default 0 it sends
        // "141200".
        val hexStr: String = Integer.toHexString(maxOf(extBorderSize - 1, 0))

        if (hexStr.length == 1) {
            GattApi.sendP6Meg("14120$hexStr")
        } else {
            GattApi.sendP6Meg("1412$hexStr")
        }

        // The bar is moved to the stored size minus one without sending anything more, because the
        // size was already sent above.
        findViewById<SeekBar>(R.id.sbTouchOptimization).progress = extBorderSize - 1

        SpUtils.putBoolean(P6Application.appContext, "ext_border_en", true)
    }

    /**
     * Disabling sends only "141300" and clears the flag; the saved size is kept for the next time
     * the option is enabled.
     */
    private fun closeExtBorder() {
        GattApi.sendP6Meg("141300")
        SpUtils.putBoolean(P6Application.appContext, "ext_border_en", false)
    }

    /**
     * The Y option pairs the prefix "141b" with 01 to enable and 00 to disable, saving "ext_y_en"
     * to match.
     */
    private fun openY() {
        GattApi.sendP6Meg("141b01")
        SpUtils.putBoolean(P6Application.appContext, "ext_y_en", true)
    }

    private fun closeY() {
        GattApi.sendP6Meg("141b00")
        SpUtils.putBoolean(P6Application.appContext, "ext_y_en", false)
    }
}
