/*
 * Drives the settings screen: saved 0/1 flags and the edition number are read from SpUtils to set
 * the switches and labels, and each row or switch is then wired to an action. Switch changes write
 * their flag back through SpUtils, and the reversed-colour switch also informs API_3 and the
 * connected device through GattApi.sendP6Meg. Confirming an edition change saves the flipped value
 * and then restarts the whole app, so the new edition takes effect on relaunch. The touch
 * optimization and support rows open their pages only while GattApi.mP6BleDevice is non-null.
 */
package com.peldevo.dslink

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.dialog.TipsDialog
import com.peldevo.dslink.utils_1.SpUtils
import java.util.Timer
import java.util.TimerTask

/**
 * 设置页面
 */
class SetActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_set)

        // The home icon only finishes this activity, returning to whatever screen started it.
        findViewById<ImageView>(R.id.ivHome).setOnClickListener { finish() }


        // Only a stored 1 counts as on, so a missing key (default 0) shows the switch off; these
        // states are set before the listeners below are attached, so restoring them does not
        // trigger a write or a device message.
        val autoWallpaperChange = SpUtils.getInt(this, "autoWallpaperChange", 0)
        findViewById<SwitchCompat>(R.id.scWallpaper).isChecked = autoWallpaperChange == 1

        val reversedColor = SpUtils.getInt(this, "reversedColor", 0)
        findViewById<SwitchCompat>(R.id.scReversedColor).isChecked = reversedColor == 1

        // The privacy and user agreement rows hand a fixed web address to whichever app handles
        // ACTION_VIEW.
        findViewById<ConstraintLayout>(R.id.clPrivacy).setOnClickListener {
            val uri = Uri.parse("http://www.vendor.example/h-nd-27.html#groupId=-1")
            startActivity(Intent(Intent.ACTION_VIEW, uri)) // 跳转到浏览器
        }



        findViewById<ConstraintLayout>(R.id.clUserAgreement).setOnClickListener {
            val uri = Uri.parse("http://www.vendor.example/h-nd-31.html#groupId=-1 ")
            startActivity(Intent(Intent.ACTION_VIEW, uri)) // 跳转到浏览器
        }

        // The label names the other edition: a stored 1 offers "switch to wired", anything else
        // offers "switch to wireless", and the touch optimization row is hidden only when the
        // value is 0.
        val edition = SpUtils.getInt(this, "edition", 0)
        findViewById<TextView>(R.id.tvSwitchEdition).text = if (edition == 1) "切换为有线版" else "切换为无线版"
        if (edition == 0) {
            findViewById<ConstraintLayout>(R.id.clTouchOptimization).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.clTouchOptimization).visibility = View.VISIBLE
        }
        // The dialog uses the edition value read in onCreate, so confirming writes its opposite (1
        // becomes 0, anything else becomes 1).
        findViewById<ConstraintLayout>(R.id.clSwitchEdition).setOnClickListener {
            MaterialDialog(this).show {
                title(text = resources.getString(R.string.tips))
                message(text = "确认更换为" + if (edition == 1) "有线版" else "无线版")
                positiveButton(R.string.confirm_and_restart) {
                    // The new value is saved before the restart so that the relaunched process
                    // reads it.
                    SpUtils.putInt(this@SetActivity, "edition", if (edition == 1) 0 else 1)
                    // The restart runs 250 ms later on the Timer's own background thread, not the
                    // UI thread.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // The app's own launch intent may be null, hence the safe call; it
                            // carries a "REBOOT" extra and is wrapped in a one-shot PendingIntent.
                            val intent =
                                baseContext.packageManager.getLaunchIntentForPackage(
                                    baseContext.packageName
                                )
                            intent?.putExtra("REBOOT", "reboot")
                            val restartIntent = PendingIntent.getActivity(
                                applicationContext, 0,
                                intent, PendingIntent.FLAG_ONE_SHOT
                            )
                            // The alarm is held by the system, so it still fires 100 ms after
                            // scheduling even though the process kills itself on the next line,
                            // and the app relaunches from it.
                            val mgr =
                                getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent) // 100毫秒后重启应用
                            Process.killProcess(Process.myPid())
                        }
                    }, 250)
                }
                negativeButton(R.string.cancel) { it.dismiss() }
            }
        }
        // Both device pages require a connected device; otherwise a long toast asks the user to
        // connect the Link device and nothing opens.
        findViewById<ConstraintLayout>(R.id.clTouchOptimization).setOnClickListener {
            if (GattApi.mP6BleDevice != null) {
                startActivity(Intent(this, TouchOptimizationActivity::class.java))
            } else {
                Toast.makeText(this, "请先连接Link设备", Toast.LENGTH_LONG).show()
            }
        }
        findViewById<ConstraintLayout>(R.id.clSupportOptions).setOnClickListener {
            if (GattApi.mP6BleDevice != null) {
                startActivity(Intent(this, SupportOptionsActivity::class.java))
            } else {
                Toast.makeText(this, "请先连接Link设备", Toast.LENGTH_LONG).show()
            }
        }

        // Writing Settings.System needs the write-settings permission; without it the screen to
        // grant it opens instead. Brightness uses the 0–255 scale, with 0 when checked and 102
        // when unchecked. Its switch is not restored from saved state.
        findViewById<SwitchCompat>(R.id.scBlack).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!Settings.System.canWrite(this)) {
                startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
                return@setOnCheckedChangeListener
            }
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                if (isChecked) 0 else 102
            )
        }

        // This flag is only stored here; changing it has no other effect on this screen.
        findViewById<SwitchCompat>(R.id.scWallpaper).setOnCheckedChangeListener { buttonView, isChecked ->
            SpUtils.putInt(this, "autoWallpaperChange", if (isChecked) 1 else 0)
        }



        // The same 0/1 value is saved, passed to API_3, and reflected by one of two fixed device
        // messages, "100608" for on and "100600" for off.
        findViewById<SwitchCompat>(R.id.scReversedColor).setOnCheckedChangeListener { buttonView, isChecked ->
            SpUtils.putInt(this, "reversedColor", if (isChecked) 1 else 0)
            API_3.instance.setReversedColor(if (isChecked) 1 else 0)

            if (isChecked) {
                GattApi.sendP6Meg("100608")
            } else {
                GattApi.sendP6Meg("100600")
            }
        }

        // More opens a further page, while About shows a TipsDialog over this screen.
        findViewById<ConstraintLayout>(R.id.clMore).setOnClickListener {
            startActivity(Intent(this, MoreActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.clAbout).setOnClickListener {
            TipsDialog(this).show()
        }
    }
}
