/*
 * Drives the main screen: it restores saved display settings into the seek bars and mode cards,
 * turns taps into command strings sent through GattApi to two kinds of device (sendP6Meg and
 * send253Meg), and saves each choice with SpUtils. Commands arriving from the device as
 * SerialEvent objects on EventBus update the same controls through changeMode, changeFrontLight
 * and changeTemperatureBackgroundAlpha, so those three helpers alone decide how the mode and light
 * cards look. Bluetooth runs in two steps: blueToothInit registers this activity as the GattApi
 * listener, and locationPermissionsGet starts a scan once permissions are held; scan, connect and
 * disconnect callbacks then update the P6 and touch labels. onCreate also starts the background
 * monitoring services, and onDestroy unregisters from EventBus, calls the wallpaper reset and
 * tears down BleManager.
 */
package com.peldevo.dslink

import android.Manifest
import android.app.WallpaperManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.SeekBar

import androidx.core.app.ActivityCompat

import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView

import com.afollestad.materialdialogs.MaterialDialog
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi
import com.peldevo.dslink.dialog.P6SelectDeviceDialog
import com.peldevo.dslink.service.RetrieveForegroundService
import com.peldevo.dslink.service.ScreenListener
import com.peldevo.dslink.service.ScreenMonitorService
import com.peldevo.dslink.service.TimedRefreshService
import com.peldevo.dslink.utils_1.DisplayUtil
import com.peldevo.dslink.utils_1.PackageUsageStatsUtil
import com.peldevo.dslink.utils_1.SpUtils
import com.peldevo.dslink.utils_1.WallPaperUtil

import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.android.synthetic.main.main_activity.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements both GattApi listener interfaces, so GattApi calls back into this activity for P6 and
 * touch scans and connections once blueToothInit has registered it.
 * EasyPermissions.PermissionCallbacks receives the results that onRequestPermissionsResult
 * forwards.
 */
class UsbSerialPortActivity : BaseActivity(), GattApi.P6GattStateListener,
    GattApi.TouchGattStateListener, EasyPermissions.PermissionCallbacks, ServiceConnection {

    /**
     * Loading dialog shown while a P6 scan runs. It is created on the first onP6ScanStart, reused
     * for later scans, and dismissed in onP6ScanComplete.
     */
    private var dialog: LoadingDialog? = null
    /**
     * Device type passed to GattApi.scan in locationPermissionsGet; the P6 card's click sets it to
     * TYPE_P6 before asking for permissions.
     */
    private var permissionBleFlag = GattApi.TYPE_P6
    /**
     * Filled in onCreate with the multiples of 10 from 20 to 600, which is 59 values.
     */
    private val cleanTimerList = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // Zero, the default, marks a first launch: the edition screen opens and the intro
        // highlight appears on the permission card. The flag is then saved as 1, so both steps
        // happen only while the stored preference is still 0.
        var consentAgreement = SpUtils.getInt(this, "consentAgreement", 0)
        if (consentAgreement == 0) {
            startActivity(Intent(this, SwitchEditionActivity::class.java))
        }
        if (consentAgreement == 0) {
            MaterialIntroView.Builder(this)
                .enableDotAnimation(true)
                .enableIcon(false)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .setDelayMillis(500)
                .enableFadeAnimation(true)
                .performClick(true)
                .setInfoText(getString(R.string.screen_projection_tips))
                .setTarget(clPermission)
                .setUsageId("intro_card").show()
            consentAgreement = 1
            SpUtils.putInt(this, "consentAgreement", consentAgreement)
        }
        // Listeners are attached in viewInit before dataInit sets the saved progress values, so
        // those programmatic changes also run onProgressChanged and refresh the contrast and speed
        // labels. They never reach onStopTrackingTouch, so restoring sends no contrast or speed
        // commands.
        viewInit()
        // Only initialises GattApi when the permissions are already held; nothing is requested
        // here, and the request waits for a tap on the P6 card.
        hasPermissions()

        applicationSwitchingMonitoring()
        screenRotationMonitoring()
        // The timed refresh service starts only when a saved auto-clean interval other than 0
        // exists.
        if (SpUtils.getInt(this, "autoCleanTime", 0) != 0) {
            timedRefreshMonitoring()
        }
        wallpaperSettings()
        for (i in 20..600) {
            if (i % 10 == 0) {
                cleanTimerList.add(i)
            }
        }
        ScreenListener(this).begin(ScreenStateObserver())

        // API_3 is initialised before dataInit reads the saved values back into the controls.
        API_3.instance.init()
        dataInit()
    }

    override fun onStart() {
        super.onStart()
        try {
            // EventBus stays registered from the first onStart until onDestroy, so later onStart
            // calls try to register again. EventBus throws for a subscriber that is already
            // registered, and the empty catch absorbs that.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Edition 0 hides the touch panel and any other value shows it. connectHID runs on every
        // resume so the touch labels follow pairing changes made while the activity was in the
        // background.
        val edition = SpUtils.getInt(this, "edition", 0)
        if (edition == 0) {
            clBle?.visibility = View.GONE
        } else {
            clBle?.visibility = View.VISIBLE
        }
        Log.e("onResume", edition.toString())
        connectHID()
    }

    private fun connectHID(){

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // From Android 12, without BLUETOOTH_CONNECT the touch labels are left untouched.
            return
        }
        // The labels are set from the bonded (paired) set, not from a live connection check. Any
        // bonded device whose name contains "DS-Link-Touch" sets the name and connected state, and
        // with several matches the last one iterated wins.
        val bondedDevices = bluetoothManager.adapter.bondedDevices

        // With no bonded devices the labels show the setup prompt and the not-connected state.
        // When devices are bonded but none matches, the labels keep whatever they held before.
        if (bondedDevices.isEmpty()){
            tvTouchName.text = "请前往设置中连接DS-Link-Touch-xx设备"
            tvTouchState.text = "未连接"
        }


        val iterator = bondedDevices.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            if (device.name.contains("DS-Link-Touch")){
                tvTouchName.text = device.name
                tvTouchState.text = "已连接"
            }
        }
    }

    /**
     * Uses the same permission set that locationPermissionsGet checks: fine location, plus
     * BLUETOOTH_CONNECT from Android 12 (API 31) on.
     */
    private fun hasPermissions() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (EasyPermissions.hasPermissions(this, *permission)) {
            blueToothInit()
        }
    }

    /**
     * EasyPermissions calls a method annotated with request code 123 again once every permission
     * of that request is granted. After the user accepts the system prompt, this method re-runs,
     * finds the permissions held and starts the scan.
     */
    @AfterPermissionGranted(123)
    private fun locationPermissionsGet() {

        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Only fine location and, from Android 12, BLUETOOTH_CONNECT are checked before scanning
        // with permissionBleFlag. The requests below also ask for scan and advertise on Android
        // 12+, and for coarse location before that.
        if (EasyPermissions.hasPermissions(this, *permission)) {
            blueToothInit()
            GattApi.scan(permissionBleFlag)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                EasyPermissions.requestPermissions(
                    this@UsbSerialPortActivity,
                    "位置权限用于开启蓝牙连接设备",
                    123,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE
                )
            } else {
                EasyPermissions.requestPermissions(
                    this@UsbSerialPortActivity,
                    "位置权限用于开启蓝牙连接设备",
                    123,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
        }
    }

    /**
     * Runs on the main thread because every branch writes to views. event.type selects the setting
     * and event.value carries its number; unknown types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SerialEvent) {
        when (event.type) {
            "01" -> {
                // Seek bar progress is zero-based while the shown and stored contrast starts at 1,
                // so value 5 sets progress 4 and label "5". Setting progress here never reaches
                // onStopTrackingTouch, so no command is echoed back to the device.
                sbContrast?.progress = event.value - 1
                tvContrast?.text = event.value.toString()
            }
            "02" -> {
                // changeMode also moves the contrast bar to the preset for that mode.
                changeMode(event.value)
            }
            "04" -> {
                sbSpeed?.progress = event.value - 1
                tvSpeed?.text = event.value.toString()
            }
            "07" -> {
                // Front-light values 0 to 3 map to cases 1 to 4 of
                // changeTemperatureBackgroundAlpha, the same +1 offset dataInit uses. For example,
                // value 2 disables the temperature bar and pins it to 100.
                changeFrontLight(event.value)
                changeTemperatureBackgroundAlpha(event.value + 1)
            }
            "08" -> {
                // Temperature and brightness values are used as progress directly, without the -1
                // offset that contrast and speed need.
                sbColorTemperature?.progress = event.value
            }
            "09" -> {
                sbBrightness?.progress = event.value
            }
            else -> {

            }
        }
    }

    /**
     * Registers this activity for both GattApi listener interfaces; the scan and connection
     * callbacks below arrive only after this has run. It can run from onCreate, from
     * locationPermissionsGet and from onPermissionsGranted.
     */
    private fun blueToothInit() {
        GattApi.init(application)
        GattApi.setP6GattListener(this)
        GattApi.setTouchGattListener(this)

    }

    override fun onP6ScanStart() {
        // The dialog is kept in the field so a later scan reuses it and onP6ScanComplete can
        // dismiss the same instance.
        if (dialog == null) {
            dialog = LoadingDialog(this@UsbSerialPortActivity)
        }
        dialog?.show()
    }

    override fun onP6ScanComplete(scanResultList: ArrayList<BleDevice>) {
        dialog?.dismiss()
        // An empty result only dismisses the loading dialog; no selection dialog appears.
        if (scanResultList.isNotEmpty()) {
            val p6SelectDialog = P6SelectDeviceDialog(this, scanResultList, GattApi.TYPE_P6)
            p6SelectDialog.setSelectP6Func {
                // The chosen device's name picks the connection path. A name containing "DS-LINK"
                // goes to connectP6, the second pattern goes to connect253, and any other name is
                // ignored. Both checks are case-sensitive.
                if (it.name.contains("DS-LINK")) {
                    GattApi.connectP6(it)
                } else if (it.name.contains("Paperlike U")) {
                    GattApi.connect253(it)
                }
            }
            p6SelectDialog.show()
        }
    }

    override fun onP6Connecting() {
        tvP6State.text = "连接中"
    }

    /**
     * After a P6 connection the saved border and Y options are sent to the device again.
     */
    override fun onP6ConnectComplete(name: String) {
        tvP6State.text = "已连接"
        tvP6Name.text = name
        // Both flags default to false, so nothing extra is sent after connecting unless they were
        // saved as true.
        val fullScreenRefresh = SpUtils.getBoolean(this, "ext_border_en", false)
        val percentageRefresh = SpUtils.getBoolean(this, "ext_y_en", false)
        if (fullScreenRefresh) {
            // The saved size becomes lowercase hex, and a single hex digit is padded with a
            // leading 0. Size 5 gives "5" and "141205"; size 26 gives "1a" and "14121a".
            val fullScreenRefreshCount =
                Integer.toHexString(SpUtils.getInt(this, "ext_border_size", 0))
            if (fullScreenRefreshCount.length == 1) {
                GattApi.sendP6Meg("14120$fullScreenRefreshCount")
            } else {
                GattApi.sendP6Meg("1412$fullScreenRefreshCount")
            }
            // The size message goes out at once, the border "141301" 250 ms later and the Y
            // "141b01" 500 ms later, so the device receives them in that order with gaps between
            // them. Each Timer task runs on its own timer thread, not on the main thread.
            Timer().schedule(P6ConnectDelayTaskA(), 250)
        }
        // This check is independent of the border setting: when only this flag is on, just the 500
        // ms task is scheduled.
        if (percentageRefresh) {
            Timer().schedule(P6ConnectDelayTaskB(), 500)
        }


    }


    /**
     * Failure and disconnect reset the labels the same way, back to the not-connected state and
     * the search prompt.
     */
    override fun onP6ConnectFail() {
        tvP6State.text = "未连接"
        tvP6Name.text = "点击搜索Link设备"
    }

    override fun onP6DisConnect() {
        tvP6State.text = "未连接"
        tvP6Name.text = "点击搜索Link设备"
    }

    override fun onP6SendMsgComplete() {

    }

    override fun onP6SendMsgFail(exception: String) {

    }

    override fun onTouchScanStart() {

    }

    /**
     * Unlike the P6 path, there is no loading dialog here, and every chosen device goes to
     * connectTouch without a name check.
     */
    override fun onTouchScanComplete(scanResultList: ArrayList<BleDevice>) {
        if (scanResultList.isNotEmpty()) {
            val p6SelectDialog = P6SelectDeviceDialog(this, scanResultList, GattApi.TYPE_TOUCH)
            p6SelectDialog.setSelectP6Func {
                GattApi.connectTouch(it)
            }
            p6SelectDialog.show()
        }

    }

    override fun onTouchConnecting() {
        tvTouchState.text = "连接中"
    }

    override fun onTouchConnectComplete(name: String) {
        tvTouchState.text = "已连接"
        tvTouchName.text = name
    }

    override fun onTouchConnectFail() {
        tvTouchState.text = "未连接"
        tvTouchName.text = "点击搜索TOUCH设备"
    }

    override fun onTouchDisConnect() {
        tvTouchState.text = "未连接"
        tvTouchName.text = "点击搜索TOUCH设备"
    }

    override fun onTouchSendMsgComplete() {
    }

    override fun onTouchSendMsgFail(exception: String) {

    }

    private fun screenRotationMonitoring() {
        // Started on every onCreate; startService on a service that is already running only
        // delivers a new start command to it.
        val intent: Intent = Intent(this, ScreenMonitorService::class.java)
        startService(intent)
    }

    private fun applicationSwitchingMonitoring() {
        // Started only when usage-stats access is granted. This method runs only from onCreate, so
        // access granted later starts the service only on the next onCreate.
        if (PackageUsageStatsUtil.canUsageStats(this)) {
            val intent: Intent = Intent(this, RetrieveForegroundService::class.java)
            startService(intent)
        }
    }

    private fun timedRefreshMonitoring() {
        val intent: Intent = Intent(this, TimedRefreshService::class.java)
        // Stopping first tears down a running instance, so the service is created again instead of
        // only receiving another start command.
        stopService(intent)
        startService(intent)
    }

    private fun wallpaperSettings() {
        // uiMode is masked to its night bits, and only an explicit night setting shows the dialog
        // that offers the system display settings.
        val nightModeFlags = this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            val dialog = MaterialDialog(this)
            dialog.title(text = resources.getString(R.string.tips))
            dialog.message(text = resources.getString(R.string.tips_dark_mode))
            dialog.positiveButton(R.string.replace) {
                val systemSettingIntent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
                startActivity(systemSettingIntent)
            }
            dialog.negativeButton(R.string.later, click = DismissWallpaperDialogAction)
            dialog.show()
        }
        // With automatic wallpaper change on, the current system wallpaper is decoded and passed
        // to WallPaperUtil.saveUserWallpaper before changeWhiteWallpaper runs. If there is no
        // wallpaper file, or decoding returns null, the save is skipped but the change still runs.
        if (SpUtils.getInt(this, "autoWallpaperChange", 0) == 1) {
            WallpaperManager.getInstance(this).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.let {
                BitmapFactory.decodeStream(ParcelFileDescriptor.AutoCloseInputStream(it))?.let { bitmap ->
                    WallPaperUtil.saveUserWallpaper(this, bitmap)
                }
            }
            WallPaperUtil.changeWhiteWallpaper(resources, this)
        }
    }

    /**
     * Every resource lookup from this activity goes through DisplayUtil.getResources, including
     * dialog strings and the resources passed to WallPaperUtil.
     */
    override fun getResources(): Resources {
        return DisplayUtil.getResources(this, super.getResources())
    }

    /**
     * The base context is wrapped by DisplayUtil before the activity attaches to it, so the
     * wrapping applies from the first lookup on.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase))
    }

    /**
     * Sets the contrast bar to the mode's preset and highlights the card matching select while
     * clearing the others. Mode 2 gives progress 4 (shown as 5), mode 3 gives 2 (shown as 3), and
     * any other value gives 0 (shown as 1). Values other than 2, 3 and 4 leave all three cards
     * unselected. The progress change runs onProgressChanged, so the label follows, but no command
     * is sent.
     */
    private fun changeMode(select: Int) {
        when (select) {
            2 -> {
                sbContrast?.progress = 4
            }
            3 -> {
                sbContrast?.progress = 2
            }
            else -> {
                sbContrast?.progress = 0
            }
        }
        if (select == 2) {
            clTextMode?.setBackgroundResource(R.drawable.mode_select_bg)
            tvTextMode?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivTextMode?.setBackgroundResource(R.drawable.ic_text_wihte)
        } else {
            clTextMode?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvTextMode?.setTextColor(Color.parseColor("#FF333333"))
            ivTextMode?.setBackgroundResource(R.drawable.ic_text)
        }
        if (select == 3) {
            clGraphicMode?.setBackgroundResource(R.drawable.mode_select_bg)
            tvGraphicMode?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivGraphicMode?.setBackgroundResource(R.drawable.ic_graphic_white)
        } else {
            clGraphicMode?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvGraphicMode?.setTextColor(Color.parseColor("#FF333333"))
            ivGraphicMode?.setBackgroundResource(R.drawable.ic_graphic)
        }
        if (select == 4) {
            clDisplayMode?.setBackgroundResource(R.drawable.mode_select_bg)
            tvDisplayMode?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivDisplayMode?.setBackgroundResource(R.drawable.ic_display_white)
        } else {
            clDisplayMode?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvDisplayMode?.setTextColor(Color.parseColor("#FF333333"))
            ivDisplayMode?.setBackgroundResource(R.drawable.ic_display)
        }
    }

    /**
     * Highlights the close, cold, warm or mix card for select 0 to 3; any other value leaves all
     * four unselected. Each call also stamps P6Application.lastRefreshTime with the current time,
     * whether it comes from a tap, a device event or dataInit.
     */
    private fun changeFrontLight(select: Int) {
        if (select == 0) {
            clFrontLightModeClose?.setBackgroundResource(R.drawable.mode_select_bg)
            tvFrontLightModeClose?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivFrontLightModeClose?.setBackgroundResource(R.drawable.ic_front_light_close_white)
        } else {
            clFrontLightModeClose?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvFrontLightModeClose?.setTextColor(Color.parseColor("#FF333333"))
            ivFrontLightModeClose?.setBackgroundResource(R.drawable.ic_front_light_close)
        }
        if (select == 1) {
            clFrontLightModeCold?.setBackgroundResource(R.drawable.mode_select_bg)
            tvFrontLightModeCold?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivFrontLightModeCold?.setBackgroundResource(R.drawable.ic_front_light_cold_white)
        } else {
            clFrontLightModeCold?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvFrontLightModeCold?.setTextColor(Color.parseColor("#FF333333"))
            ivFrontLightModeCold?.setBackgroundResource(R.drawable.ic_front_light_cold)
        }
        if (select == 2) {
            clFrontLightModeWarm?.setBackgroundResource(R.drawable.mode_select_bg)
            tvFrontLightModeWarm?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivFrontLightModeWarm?.setBackgroundResource(R.drawable.ic_front_light_warm_white)
        } else {
            clFrontLightModeWarm?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvFrontLightModeWarm?.setTextColor(Color.parseColor("#FF333333"))
            ivFrontLightModeWarm?.setBackgroundResource(R.drawable.ic_front_light_warm)
        }
        if (select == 3) {
            clFrontLightModeMix?.setBackgroundResource(R.drawable.mode_select_bg)
            tvFrontLightModeMix?.setTextColor(Color.parseColor("#FFFFFFFF"))
            ivFrontLightModeMix?.setBackgroundResource(R.drawable.ic_front_light_mix_white)
        } else {
            clFrontLightModeMix?.setBackgroundResource(R.drawable.mode_unselect_bg)
            tvFrontLightModeMix?.setTextColor(Color.parseColor("#FF333333"))
            ivFrontLightModeMix?.setBackgroundResource(R.drawable.ic_front_light_mix)
        }
        P6Application.lastRefreshTime = System.currentTimeMillis()
    }

    /**
     * Takes the front-light value plus one. Case 1 disables both bars and fades them to alpha 50
     * of 255. Cases 2 and 3 disable the temperature bar, pin it to 0 or 100, and enable the
     * brightness bar at full alpha. Any other value, including 4 from the mix card, enables both
     * bars at full alpha.
     */
    private fun changeTemperatureBackgroundAlpha(select: Int) {
        when (select) {
            1 -> {
                sbColorTemperature?.isClickable = false
                sbColorTemperature?.isEnabled = false
                sbColorTemperature?.isSelected = false
                sbColorTemperature?.isFocusable = false
                sbColorTemperature?.progressDrawable?.alpha = 50
                sbColorTemperature?.thumb?.alpha = 50
                // mutate() gives this view its own drawable state, so the alpha change does not
                // reach other views that load the same drawable resource.
                clColorTemperature?.background?.mutate()?.alpha = 50
                ivColdLight?.background?.alpha = 50
                ivWarmLight?.background?.alpha = 50
                sbBrightness?.isClickable = false
                sbBrightness?.isEnabled = false
                sbBrightness?.isSelected = false
                sbBrightness?.isFocusable = false
                clBrightness?.background?.mutate()?.alpha = 50
                sbBrightness?.progressDrawable?.alpha = 50
                sbBrightness?.thumb?.alpha = 50
                ivBrightnessLow?.background?.alpha = 50
                ivBrightnessHigh?.background?.alpha = 50
            }
            2 -> {
                sbColorTemperature?.isClickable = false
                sbColorTemperature?.isEnabled = false
                sbColorTemperature?.isSelected = false
                sbColorTemperature?.isFocusable = false
                // Progress is set even though the bar was just disabled; setting progress from
                // code does not depend on isEnabled, so the bar moves and its listener's
                // onProgressChanged runs.
                sbColorTemperature?.progress = 0
                sbColorTemperature?.progressDrawable?.alpha = 50
                sbColorTemperature?.thumb?.alpha = 50
                clColorTemperature?.background?.alpha = 50
                ivColdLight?.background?.alpha = 50
                ivWarmLight?.background?.alpha = 50
                sbBrightness?.isClickable = true
                sbBrightness?.isEnabled = true
                sbBrightness?.isSelected = true
                sbBrightness?.isFocusable = true
                clBrightness?.background?.mutate()?.alpha = 255
                ivBrightnessLow?.background?.alpha = 255
                ivBrightnessHigh?.background?.alpha = 255
                sbBrightness?.progressDrawable?.alpha = 255
                sbBrightness?.thumb?.alpha = 255
            }
            3 -> {
                sbColorTemperature?.isClickable = false
                sbColorTemperature?.isEnabled = false
                sbColorTemperature?.isSelected = false
                sbColorTemperature?.isFocusable = false
                sbColorTemperature?.progress = 100
                sbColorTemperature?.progressDrawable?.alpha = 50
                sbColorTemperature?.thumb?.alpha = 50
                clColorTemperature?.background?.alpha = 50
                ivColdLight?.background?.alpha = 50
                ivWarmLight?.background?.alpha = 50
                clBrightness?.background?.mutate()?.alpha = 255
                ivBrightnessLow?.background?.alpha = 255
                ivBrightnessHigh?.background?.alpha = 255
                sbBrightness?.progressDrawable?.alpha = 255
                sbBrightness?.thumb?.alpha = 255
                sbBrightness?.isClickable = true
                sbBrightness?.isEnabled = true
                sbBrightness?.isSelected = true
                sbBrightness?.isFocusable = true
            }
            else -> {
                sbColorTemperature?.isClickable = true
                sbColorTemperature?.isEnabled = true
                sbColorTemperature?.isSelected = true
                sbColorTemperature?.isFocusable = true
                sbColorTemperature?.progressDrawable?.alpha = 255
                sbColorTemperature?.thumb?.alpha = 255
                clColorTemperature?.background?.alpha = 255
                ivColdLight?.background?.alpha = 255
                ivWarmLight?.background?.alpha = 255
                clBrightness?.background?.mutate()?.alpha = 255
                ivBrightnessLow?.background?.alpha = 255
                ivBrightnessHigh?.background?.alpha = 255
                sbBrightness?.progressDrawable?.alpha = 255
                sbBrightness?.thumb?.alpha = 255
                sbBrightness?.isClickable = true
                sbBrightness?.isEnabled = true
                sbBrightness?.isSelected = true
                sbBrightness?.isFocusable = true
            }
        }
    }


    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

    }

    override fun onServiceDisconnected(name: ComponentName?) {

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Unregisters from EventBus first so no SerialEvent reaches views being torn down. It then
        // calls WallPaperUtil.resetUserWallpaper with the application context, which outlives this
        // activity, and finally disconnects and destroys BleManager.
        EventBus.getDefault().unregister(this)
        P6Application.appContext?.let { WallPaperUtil.resetUserWallpaper(it) }
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        super.onDestroy()
    }

    /**
     * Reads the last saved settings back into the controls; only the reversed-color flag is sent
     * to the device. Defaults when nothing is saved are contrast 1, speed 1, mode 2, front light
     * 0, and temperature and brightness 0. For example, a saved frontLight of 0 highlights the
     * close card and calls changeTemperatureBackgroundAlpha(1), which disables both bars.
     */
    private fun dataInit() {
        val lastContrast = SpUtils.getInt(this, "contrast", 1)
        val lastSpeed = SpUtils.getInt(this, "speed", 1)
        val lastMode = SpUtils.getInt(this, "mode", 2)
        val lastFrontLight = SpUtils.getInt(this, "frontLight", 0)
        val lastColorTemperature = SpUtils.getInt(this, "colorTemperature", 0)
        val lastBrightness = SpUtils.getInt(this, "brightness", 0)
        val reversedColor = SpUtils.getInt(this, "reversedColor", 0)
        if (reversedColor == 1) {
            // Only a saved value of 1 sends this; any other value sends nothing.
            GattApi.sendP6Meg("100608")
        }

        // changeMode runs before the contrast is restored, so the bar ends up at the saved
        // contrast and not at the mode preset.
        changeMode(lastMode)
        this.sbContrast.progress = lastContrast - 1
        tvContrast.text = lastContrast.toString()
        this.sbSpeed.progress = lastSpeed - 1
        tvSpeed.text = lastSpeed.toString()
        changeFrontLight(lastFrontLight)
        // These are set after changeFrontLight but before changeTemperatureBackgroundAlpha. For a
        // front light of 1 or 2, that call then replaces the saved temperature with 0 or 100.
        this.sbColorTemperature.progress = lastColorTemperature
        this.sbBrightness.progress = lastBrightness
        changeTemperatureBackgroundAlpha(lastFrontLight + 1)
    }

    /**
     * Attaches every click and seek bar listener. Taps follow one pattern: update the views, tell
     * API_3, send the P6 and 253 messages, then save the value with SpUtils under the key that
     * dataInit reads back.
     */
    private fun viewInit() {
        ivSet?.setOnClickListener {
            startActivity(Intent(this, SetActivity::class.java))
        }
        sbContrast?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label shows progress + 1, so progress 0 reads as 1. This runs for user drags
                // and for progress set from code.
                tvContrast?.text = (progress + 1).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Commands go out only when the drag ends, not for each step. The value is appended in
            // decimal after a fixed 0: progress 4 gives 5, "100205" and
            // "5FF50105000000000000A0FA".
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                API_3.instance.setThresholdValue(seekBar.progress + 1)
                GattApi.sendP6Meg(
                    "10020${(seekBar.progress + 1)}"
                )
                GattApi.send253Meg(
                    "5FF5010${(seekBar.progress + 1)}000000000000A0FA"
                )
                SpUtils.putInt(
                    P6Application.appContext,
                    "contrast",
                    seekBar.progress + 1
                )
            }
        })
        sbSpeed?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tvSpeed?.text = (progress + 1).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                API_3.instance.setSpeedValue(seekBar.progress + 1)
                val speed = seekBar.progress + 1
                val speedTxt = "10030$speed"
                // The P6 message goes out at once, and the P6 refresh "100001" and the 253 message
                // 250 ms later on a timer thread. For example, progress 2 gives speed 3, which
                // produces "100303" and "5FF50403000000000000A0FA".
                GattApi.sendP6Meg(speedTxt)
                Timer().schedule(ProgressSendTask(speed), 250)
                SpUtils.putInt(
                    P6Application.appContext,
                    "speed",
                    seekBar.progress + 1
                )
            }
        })
        // Each mode card sends its mode message followed by "100001" to the P6, and one message to
        // the 253. The last digit of both mode strings is the mode number 2, 3 or 4, which is also
        // the value saved under "mode".
        clTextMode?.setOnClickListener {
            changeMode(2)
            API_3.instance.setModeValue(2)
            GattApi.sendP6Meg("100102")
            GattApi.sendP6Meg("100001")
            GattApi.send253Meg("5FF50202000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "mode",
                2
            )
        }
        clGraphicMode?.setOnClickListener {
            changeMode(3)
            API_3.instance.setModeValue(3)
            GattApi.sendP6Meg("100103")
            GattApi.sendP6Meg("100001")
            GattApi.send253Meg("5FF50203000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "mode",
                3
            )
        }
        clDisplayMode?.setOnClickListener {
            changeMode(4)
            API_3.instance.setModeValue(4)
            GattApi.sendP6Meg("100104")
            GattApi.sendP6Meg("100001")
            GattApi.send253Meg("5FF50204000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "mode",
                4
            )
        }
        // Each front-light card calls changeFrontLight with its value and
        // changeTemperatureBackgroundAlpha with value + 1, then sends one P6 and one 253 message
        // and saves frontLight.
        clFrontLightModeClose?.setOnClickListener {
            changeFrontLight(0)
            changeTemperatureBackgroundAlpha(1)
            API_3.instance.setFrontLightValue(0)
            GattApi.sendP6Meg("40")
            GattApi.send253Meg("5FF50700000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "frontLight",
                0
            )
        }
        clFrontLightModeCold?.setOnClickListener {
            changeFrontLight(1)
            changeTemperatureBackgroundAlpha(2)
            API_3.instance.setFrontLightValue(1)
            GattApi.sendP6Meg("10")
            GattApi.send253Meg("5FF50701000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "frontLight",
                1
            )
        }
        clFrontLightModeWarm?.setOnClickListener {
            changeFrontLight(2)
            changeTemperatureBackgroundAlpha(3)
            API_3.instance.setFrontLightValue(2)
            GattApi.sendP6Meg("30")
            GattApi.send253Meg("5FF50702000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "frontLight",
                2
            )
        }
        clFrontLightModeMix?.setOnClickListener {
            changeFrontLight(3)
            changeTemperatureBackgroundAlpha(4)
            API_3.instance.setFrontLightValue(3)
            GattApi.sendP6Meg("20")
            // The mix card puts the saved temperature back onto the bar before sending the second
            // P6 message; changeTemperatureBackgroundAlpha(4) above has already re-enabled the
            // bar.
            val temperature = SpUtils.getInt(
                P6Application.appContext,
                "colorTemperature",
                0
            )

            sbColorTemperature.progress = temperature
            GattApi.sendP6Meg("32")
            GattApi.send253Meg("5FF50703000000000000A0FA")
            SpUtils.putInt(
                P6Application.appContext,
                "frontLight",
                3
            )
        }
        sbColorTemperature?.setOnSeekBarChangeListener(ColorTempSeekListener())
        sbBrightness?.setOnSeekBarChangeListener(BrightnessSeekListener())

        clPermission.setOnClickListener {
            startActivity(Intent(this, PermissionActivity::class.java))
        }
        clAppList.setOnClickListener {
            // The app list opens only with usage-stats access; otherwise a dialog offers the
            // settings screen through UsageAccessDialogAction.
            if (PackageUsageStatsUtil.canUsageStats(this)) {
                startActivity(Intent(this, AppListActivity::class.java))
            } else {
                val dialog = MaterialDialog(this)
                dialog.title(text = resources.getString(R.string.tips))
                dialog.message(text = resources.getString(R.string.permissions_package_usage_stats))
                dialog.positiveButton(R.string.setting, click = UsageAccessDialogAction(this))
                dialog.negativeButton(R.string.later, click = DismissUsageDialogAction)
                dialog.show()
            }
        }


        clP6?.setOnClickListener {
            // The flag is set before the permission step because locationPermissionsGet scans with
            // it, either at once or when EasyPermissions re-runs the method after a grant.
            permissionBleFlag = GattApi.TYPE_P6
            locationPermissionsGet()
        }
        clTouch?.setOnClickListener {
        }

        clTiming?.setOnClickListener {
            startActivity(Intent(applicationContext, CleanActivity::class.java))
        }
        // Manual refresh: it sends "100001", the same P6 message the mode cards send after
        // switching.
        clClean?.setOnClickListener {
            API_3.instance.setRefreshValue(1)
            GattApi.sendP6Meg("100001")
            GattApi.send253Meg("5FF50300000000000000A0FA")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only initialises GattApi; the scan itself starts from locationPermissionsGet when
        // EasyPermissions re-runs it.
        if (requestCode == 123) {
            blueToothInit()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            123 -> {
                // For request 123, the positive button opens this app's details page in system
                // settings through a package: URI, where the permissions can be granted by hand.
                val dialog = MaterialDialog(this)
                dialog.title(text = resources.getString(R.string.tips))
                dialog.message(text = resources.getString(R.string.permissions_denied_location))
                dialog.positiveButton(R.string.setting) {
                    val intent = Intent()
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }
                dialog.negativeButton(R.string.determine, click = DismissPermissionDialogAction)
                dialog.show()
            }
        }

    }
}
