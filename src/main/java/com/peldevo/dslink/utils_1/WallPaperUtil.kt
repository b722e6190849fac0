package com.peldevo.dslink.utils_1

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.util.Log

object WallPaperUtil {
    private const val TAG = "WallPaperUtil"
    fun saveUserWallpaper(context: Context, bitmap: Bitmap) {
        Log.e(TAG, "saveUserWallpaper")

    }

    fun resetUserWallpaper(context: Context) {
        Log.e(TAG, "resetUserWallpaper")

    }




    fun changeWhiteWallpaper(resources: Resources, context: Context) {
        Log.e(TAG, "changeWhiteWallpaper")

    }


}
