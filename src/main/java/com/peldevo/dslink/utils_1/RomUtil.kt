/*
 * Answers maker checks by comparing Build.MANUFACTURER with the given names, ignoring letter case.
 */
package com.peldevo.dslink.utils_1

import android.os.Build

/**
 * Tells the phone's maker from android.os.Build.
 */
object RomUtil {
    private fun maker(vararg names: String) = names.any { Build.MANUFACTURER.equals(it, true) }

    fun isMiui() = maker("Xiaomi")
    fun isSamsung() = maker("samsung")
    fun isEmui() = maker("HUAWEI")
    /**
     * Needs a HUAWEI maker whose Build.DISPLAY contains "Harmony" in any case, so isEmui() is true
     * as well whenever this is.
     */
    fun isHarmonyOS() = isEmui() && Build.DISPLAY.contains("Harmony", true)
    fun isMagicUi() = maker("HONOR")
    fun isVivo() = maker("vivo")
    fun isFlyme() = maker("Meizu")
    fun isOppo() = maker("OPPO")
    fun isSmartisan() = maker("smartisan")
    fun isLetv() = maker("Letv", "LeEco")
}
