// Accessors for the main_activity views that UsbSerialPortActivity imports from here; they stand
// in for the kotlinx.android.synthetic compiler plugin, which does not run under Maven.
package kotlinx.android.synthetic.main.main_activity

import android.app.Activity
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldevo.dslink.R

/**
 * Each accessor runs findViewById on every read and keeps nothing, so a value read before
 * setContentView, or after the layout changes, reflects the view tree at that moment.
 */
val Activity.clAppList: ConstraintLayout get() = findViewById(R.id.clAppList)
/**
 * The non-null type makes a read throw when the id is not in the activity's layout, instead of
 * returning null; in the tests this card is shown only when "edition" is 1.
 */
val Activity.clBle: ConstraintLayout get() = findViewById(R.id.clBle)
val Activity.clBrightness: ConstraintLayout get() = findViewById(R.id.clBrightness)
/**
 * In the tests a tap on clClean makes each connected device receive one write.
 */
val Activity.clClean: ConstraintLayout get() = findViewById(R.id.clClean)
val Activity.clColorTemperature: ConstraintLayout get() = findViewById(R.id.clColorTemperature)
val Activity.clDisplayMode: ConstraintLayout get() = findViewById(R.id.clDisplayMode)
val Activity.clFrontLightModeClose: ConstraintLayout get() = findViewById(R.id.clFrontLightModeClose)
val Activity.clFrontLightModeCold: ConstraintLayout get() = findViewById(R.id.clFrontLightModeCold)
val Activity.clFrontLightModeMix: ConstraintLayout get() = findViewById(R.id.clFrontLightModeMix)
val Activity.clFrontLightModeWarm: ConstraintLayout get() = findViewById(R.id.clFrontLightModeWarm)
val Activity.clGraphicMode: ConstraintLayout get() = findViewById(R.id.clGraphicMode)
/**
 * Tapping clP6 requests the Bluetooth permissions with request code 123 or, once they are granted,
 * starts an LE scan behind a loading dialog.
 */
val Activity.clP6: ConstraintLayout get() = findViewById(R.id.clP6)
val Activity.clPermission: ConstraintLayout get() = findViewById(R.id.clPermission)
val Activity.clTextMode: ConstraintLayout get() = findViewById(R.id.clTextMode)
val Activity.clTiming: ConstraintLayout get() = findViewById(R.id.clTiming)
val Activity.clTouch: ConstraintLayout get() = findViewById(R.id.clTouch)
val Activity.ivBrightnessHigh: ImageView get() = findViewById(R.id.ivBrightnessHigh)
val Activity.ivBrightnessLow: ImageView get() = findViewById(R.id.ivBrightnessLow)
val Activity.ivColdLight: ImageView get() = findViewById(R.id.ivColdLight)
val Activity.ivDisplayMode: ImageView get() = findViewById(R.id.ivDisplayMode)
val Activity.ivFrontLightModeClose: ImageView get() = findViewById(R.id.ivFrontLightModeClose)
val Activity.ivFrontLightModeCold: ImageView get() = findViewById(R.id.ivFrontLightModeCold)
val Activity.ivFrontLightModeMix: ImageView get() = findViewById(R.id.ivFrontLightModeMix)
val Activity.ivFrontLightModeWarm: ImageView get() = findViewById(R.id.ivFrontLightModeWarm)
val Activity.ivGraphicMode: ImageView get() = findViewById(R.id.ivGraphicMode)
/**
 * In the tests ivSet opens SetActivity.
 */
val Activity.ivSet: ImageView get() = findViewById(R.id.ivSet)
val Activity.ivTextMode: ImageView get() = findViewById(R.id.ivTextMode)
val Activity.ivWarmLight: ImageView get() = findViewById(R.id.ivWarmLight)
/**
 * Dragging sbBrightness to 50 stores brightness 50 and writes twice to each connected device.
 */
val Activity.sbBrightness: SeekBar get() = findViewById(R.id.sbBrightness)
val Activity.sbColorTemperature: SeekBar get() = findViewById(R.id.sbColorTemperature)
val Activity.sbContrast: SeekBar get() = findViewById(R.id.sbContrast)
/**
 * sbSpeed stores one above its progress: dragging to 4 stores speed 5.
 */
val Activity.sbSpeed: SeekBar get() = findViewById(R.id.sbSpeed)
val Activity.tvContrast: TextView get() = findViewById(R.id.tvContrast)
val Activity.tvDisplayMode: TextView get() = findViewById(R.id.tvDisplayMode)
val Activity.tvFrontLightModeClose: TextView get() = findViewById(R.id.tvFrontLightModeClose)
val Activity.tvFrontLightModeCold: TextView get() = findViewById(R.id.tvFrontLightModeCold)
val Activity.tvFrontLightModeMix: TextView get() = findViewById(R.id.tvFrontLightModeMix)
val Activity.tvFrontLightModeWarm: TextView get() = findViewById(R.id.tvFrontLightModeWarm)
val Activity.tvGraphicMode: TextView get() = findViewById(R.id.tvGraphicMode)
/**
 * tvP6State shows "未连接", "连接中" or "已连接" (not connected, connecting, connected); tvP6Name shows the
 * device name once connected and "点击搜索Link设备" again after a disconnect.
 */
val Activity.tvP6Name: TextView get() = findViewById(R.id.tvP6Name)
val Activity.tvP6State: TextView get() = findViewById(R.id.tvP6State)
val Activity.tvSpeed: TextView get() = findViewById(R.id.tvSpeed)
val Activity.tvTextMode: TextView get() = findViewById(R.id.tvTextMode)
/**
 * The touch card names a bonded DS-Link-Touch device and shows "已连接"; with none bonded,
 * tvTouchName holds a hint to connect one in settings.
 */
val Activity.tvTouchName: TextView get() = findViewById(R.id.tvTouchName)
val Activity.tvTouchState: TextView get() = findViewById(R.id.tvTouchState)
