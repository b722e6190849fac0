/*
 * Converts between bitmaps and Base64 text; bitmaps are written as JPEG at quality 40, so a round
 * trip loses detail.
 */
package com.peldevo.dslink.utils_1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object Base64Util {
    /**
     * bitmap 转 base64
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        val baos = ByteArrayOutputStream()
        // A null bitmap writes nothing, so an empty byte array is encoded.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 40, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }
    /**
     * base64 转 bitmap
     */
    fun base64ToBitmap(base64Data: String): Bitmap? {
        if (base64Data.isEmpty()) {
            return null
        }
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
