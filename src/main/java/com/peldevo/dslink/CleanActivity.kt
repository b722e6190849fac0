/*
 * Settings screen for automatic cleaning that keeps its choices in SpUtils: "intelligenceClean"
 * holds 1 for on and 0 for off, and "autoCleanTime" holds seconds, where 0 means no timer. A
 * LinkagePicker fed by TimingProvider lets the user pick a minute value and a second value. The
 * total is saved, shown in the label, and then TimedRefreshService is stopped and started again.
 */
package com.peldevo.dslink

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldevo.dslink.provider.TimingProvider
import com.peldevo.dslink.service.TimedRefreshService
import com.peldevo.dslink.utils_1.SpUtils
import com.github.gzuliyujiang.wheelpicker.LinkagePicker

class CleanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_clean)
        val context = this
        val intel = SpUtils.getInt(context, "intelligenceClean", 0)
        findViewById<SwitchCompat>(R.id.scIntelligenceClean).isChecked = intel == 1
        findViewById<SwitchCompat>(R.id.scIntelligenceClean).setOnCheckedChangeListener { buttonView, isChecked ->
            SpUtils.putInt(context, "intelligenceClean", if(isChecked) 1 else 0)
        }
        val time = SpUtils.getInt(context, "autoCleanTime", 0)
        // With 0 stored, the label keeps the text the layout gives it.
        if (time != 0) findViewById<TextView>(R.id.tvCleanTimerDetail).text = "${time}s"
        findViewById<ImageView>(R.id.ivHome).setOnClickListener { finish() }
        findViewById<ConstraintLayout>(R.id.clCleanTimer).setOnClickListener {
            LinkagePicker(this).apply{
                setData(TimingProvider())
                setOnLinkagePickedListener { first, second, third ->
                    try {
                        // Drops the last character of each picked item's text before parsing it;
                        // for example, items reading 2 and 30, each followed by one unit
                        // character, give 120 + 30 = 150 seconds. The third column is ignored.
                        val minute = first.toString().substring(0,first.toString().length-1).toInt() * 60
                        val seconds = second.toString().substring(0,second.toString().length-1).toInt()
                        val timer = minute + seconds
                        this@CleanActivity.findViewById<TextView>(R.id.tvCleanTimerDetail).text = "${timer}s"
                        SpUtils.putInt(context, "autoCleanTime", timer)
                        timedRefreshMonitoring()
                    } catch (ex: Exception) {
                        SpUtils.putInt(context, "autoCleanTime", 0)
                    }
                }
            }.show()
        }
    }

    /**
     * The service is stopped and then started only after the new value has been saved.
     */
    private fun timedRefreshMonitoring() {
        val intent: Intent = Intent(this, TimedRefreshService::class.java)
        stopService(intent)
        startService(intent)
    }
}
