/*
 * Keeps the user's wallpaper as Base64 text under one preference key, can replace it with a
 * bundled wallpaper drawable, and puts the kept one back later. resetUserWallpaper can only
 * restore what saveUserWallpaper stored.
 */
package com.peldevo.dslink.utils_1

import android.app.WallpaperManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.peldevo.dslink.R

object WallPaperUtil {
    private const val TAG = "WallPaperUtil"
    private const val KEY = "userWallpaper"

    /**
     * Keeps the user's wallpaper as Base64 text in the app's preferences.
     */
    fun saveUserWallpaper(context: Context, bitmap: Bitmap) {
        Log.e(TAG, "saveUserWallpaper")
        SpUtils.putString(context, KEY, Base64Util.bitmapToBase64(bitmap) ?: "")
    }

    /**
     * Sets the kept wallpaper back, if there is one, and forgets it.
     */
    fun resetUserWallpaper(context: Context) {
        Log.e(TAG, "resetUserWallpaper")
        // If nothing is stored, or BitmapFactory cannot decode the stored bytes, it returns early
        // and leaves both the wallpaper and the key as they are.
        val bitmap = Base64Util.base64ToBitmap(SpUtils.getString(context, KEY, "")) ?: return
        WallpaperManager.getInstance(context).setBitmap(bitmap)
        // Clearing the key means a second reset does nothing until a new save.
        SpUtils.putString(context, KEY, "")
    }




    fun changeWhiteWallpaper(resources: Resources, context: Context) {
        Log.e(TAG, "changeWhiteWallpaper")
        WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeResource(resources, R.drawable.wallpaper))
    }


}
