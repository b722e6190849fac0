/*
 * Stores ints, strings and booleans under string keys in the private "dslink" preferences file,
 * looked up by name on every call.
 */
package com.peldevo.dslink.utils_1

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings, all in one preferences file. A null context reads the default and
 * writes nothing.
 */
object SpUtils {
    private const val NAME = "dslink"

    private fun sp(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getInt(context: Context?, key: String, default: Int): Int = sp(context)?.getInt(key, default) ?: default

    fun putInt(context: Context?, key: String, value: Int) {
        // apply() changes the in-memory value at once and writes the file in the background, so a
        // following get sees it.
        sp(context)?.edit()?.putInt(key, value)?.apply()
    }

    /**
     * The elvis also turns a stored null into the default, so the result is never null.
     */
    fun getString(context: Context?, key: String, default: String): String =
        sp(context)?.getString(key, default) ?: default

    fun putString(context: Context?, key: String, value: String) {
        sp(context)?.edit()?.putString(key, value)?.apply()
    }

    fun getBoolean(context: Context?, key: String, default: Boolean): Boolean =
        sp(context)?.getBoolean(key, default) ?: default

    fun putBoolean(context: Context?, key: String, value: Boolean) {
        sp(context)?.edit()?.putBoolean(key, value)?.apply()
    }
}
