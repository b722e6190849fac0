/*
 * Shows dialogs that ask the user to let the app keep running in the background, and opens the
 * phone maker's own auto-start or background settings screen. Both dialog methods first use
 * RomUtil checks to pick a ROM-specific message. The "去设置" button calls startWhiteListSetting,
 * which builds an Intent from a ROM-specific action or ComponentName. If that Intent cannot be
 * built or launched, the method returns false and the caller falls back to
 * openWhiteListErrorDialog. The "已设置,不再提醒" button instead stores 1 under the "whiteList" key
 * through SpUtils.
 */
package com.peldevo.dslink.utils_1

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.peldevo.dslink.R
import com.peldevo.dslink.service.DetachableClickListener

class WhiteListUtils {

    /**
     * 打开白名单错误dialog
     */
    fun openWhiteListErrorDialog(context: Context) {
        // The first ROM check that matches wins, so the order of these branches matters. A device
        // reported as both MIUI and Samsung gets the MIUI text. Any ROM not listed gets the
        // generic open_white_list_failed message.
        val tips = if (RomUtil.isMiui()) {
            R.string.miui_open_white_list_failed
        } else if (RomUtil.isSamsung()) {
            R.string.samsung_open_white_list_failed
        } else if (RomUtil.isEmui()) {
            R.string.huawei_open_white_list_failed
        } else if (RomUtil.isVivo()) {
            R.string.vivo_open_white_list_failed
        } else if (RomUtil.isFlyme()) {
            R.string.flyme_open_white_list_failed
        } else if (RomUtil.isOppo()) {
            R.string.oppo_open_white_list_failed
        } else if (RomUtil.isSmartisan()) {
            R.string.smartisan_open_white_list_failed
        } else {
            R.string.open_white_list_failed
        }

        // The button only dismisses the dialog. It is wrapped in DetachableClickListener so that
        // clearOnDetach can be tied to the built dialog below.
        val listener = DetachableClickListener.wrap(DialogInterface.OnClickListener { dialogInterface, which ->
            dialogInterface?.dismiss()
        })

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.dialog_open_white_list_error_title)
            .setMessage(tips)
            .setPositiveButton(R.string.determine, listener)
            .create()

        // Taps outside the dialog do not close it, so the user has to press the button.
        dialog.setCanceledOnTouchOutside(false)
        // This must run after create(), because it needs the dialog instance that the wrapped
        // listener was attached to.
        listener.clearOnDetach(dialog)
        dialog.show()
    }

    /**
     * 打开后台运行权限dialog
     */
    fun openWhiteListDialog(context: Context) {
        // This list checks a different set of ROMs and in a different order than the error dialog.
        // Smartisan comes first here, and HarmonyOS and MagicUi have their own entries.
        val tips = if (RomUtil.isSmartisan()) {
            R.string.smartisan_open_white_list_failed
        } else if (RomUtil.isSamsung()) {
            R.string.open_white_list_samsung_tips
        } else if (RomUtil.isHarmonyOS()) {
            R.string.huawei_open_white_list_failed
        } else if (RomUtil.isMagicUi()) {
            R.string.honor_open_white_list_failed
        } else {
            R.string.open_white_list_other_tips
        }

        val listener = DetachableClickListener.wrap(DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface?.dismiss()
            // The prompt is dismissed before the settings screen is launched. A false result, from
            // an unmatched ROM, a null component or a failed launch, replaces the prompt with the
            // error dialog.
            if (!startWhiteListSetting(context)) {
                openWhiteListErrorDialog(context)
            }
        })

        val dialog = AlertDialog.Builder(context)
            .setMessage(tips)
            .setPositiveButton("已设置,不再提醒") { dialog, which ->
                SpUtils.putInt(context, "whiteList", 1)
                dialog.dismiss()
            }
            .setNegativeButton("去设置", listener)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        listener.clearOnDetach(dialog)
        dialog.show()
    }

    /**
     * 打开自动启动、设置后台运行界面
     */
    private fun startWhiteListSetting(context: Context): Boolean {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given Context is not an
        // Activity.
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            // Most branches set either an action or a component, but not both. MIUI, Smartisan and
            // LeTV use an action, and the other branches use an explicit component.
            var componentName: ComponentName? = null
            if (RomUtil.isMiui()) {
                intent.action = "miui.intent.action.OP_AUTO_START"
                intent.addCategory(Intent.CATEGORY_DEFAULT)
            } else if (RomUtil.isSamsung()) {
                componentName = getSamsungComponentName()
            } else if (RomUtil.isHarmonyOS()) {
                componentName = getHarmonyComponentName()
            } else if (RomUtil.isEmui()) {
                componentName = getHuaweiComponentName()
            } else if (RomUtil.isVivo()) {
                componentName = getViVoComponentName()
            } else if (RomUtil.isFlyme()) {
                componentName = getFlyMeComponentName()
            } else if (RomUtil.isOppo()) {
                componentName = getOppoComponentName()
            } else if (RomUtil.isMagicUi()) {
                componentName = getHonorComponentName()
            } else if (RomUtil.isSmartisan()) {
                intent.action = "android.settings.SETTINGS"
            } else if (RomUtil.isLetv()) {
                intent.action = "com.letv.android.permissionautoboot"
            }

            // Nothing usable was set, either because no ROM matched or because a vivo or Flyme
            // unflatten returned null. Returning false sends the caller to the error dialog.
            if (componentName == null && intent.action == null) {
                return false
            }

            intent.component = componentName
            // If the target activity does not exist on this build, this throws, and the catch
            // below turns that into false.
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 荣耀
     */
    private fun getHonorComponentName(): ComponentName {
        // Each SDK branch picks an activity inside com.hihonor.systemmanager. The range O..(P - 1)
        // covers API 26 and 27, P covers 28 and above, and M covers 23 to 25. Anything older gets
        // ProtectActivity.
        return if (RomUtil.isMagicUi()) {
            ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.mainscreen.MainScreenActivity")
        } else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..(Build.VERSION_CODES.P - 1)) {
            ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        } else {
            ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.optimize.process.ProtectActivity")
        }
    }

    /**
     * 华为
     */
    private fun getHarmonyComponentName(): ComponentName {
        // Same version split as the Honor method, but targeting the com.huawei.systemmanager
        // package. On SDK 27, for example, it returns StartupAppControlActivity.
        return if (RomUtil.isMagicUi()) {
            ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.mainscreen.MainScreenActivity")
        } else {
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..(Build.VERSION_CODES.P - 1)) {
                // API 26 + API 27
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28 +
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 + API 24 + API 25
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            } else {
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity")
            }
        }
    }

    /**
     * 华为
     */
    private fun getHuaweiComponentName(): ComponentName {
        // Uses the same component table as the HarmonyOS method. The only difference is that it
        // branches on RomUtil.isHarmonyOS() rather than on isMagicUi() to choose
        // MainScreenActivity.
        return if (RomUtil.isHarmonyOS()) {
            ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.mainscreen.MainScreenActivity")
        } else {
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..(Build.VERSION_CODES.P - 1)) {
                // API 26 + API 27
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28 +
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 + API 24 + API 25
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            } else {
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity")
            }
        }
    }

    /**
     * 三星
     */
    private fun getSamsungComponentName(): ComponentName {
        // A fixed component with no SDK branching, unlike the Huawei and Honor methods.
        return ComponentName("com.samsung.android.sm_cn",
            "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity")
    }

    /**
     * VIVO
     */
    private fun getViVoComponentName(): ComponentName? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The leading "." in the class part is resolved against the package, giving
            // com.iqoo.secure.safeguard.PurviewTabActivity. This call can return null, which makes
            // startWhiteListSetting return false.
            ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity")
        } else {
            ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.SoftwareManagerActivity")
        }
    }

    /**
     * OPPO
     */
    private fun getOppoComponentName(): ComponentName {
        // A fixed component for every SDK level.
        return ComponentName("com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity")
    }

    /**
     * 魅族
     */
    private fun getFlyMeComponentName(): ComponentName? {
        // Short form resolving to com.meizu.safe.permission.PermissionMainActivity. A null result
        // is handled by the empty-intent check in startWhiteListSetting.
        return ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity")
    }
}
