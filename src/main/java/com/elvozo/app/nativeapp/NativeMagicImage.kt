/*
 * Pairs a preview bitmap, JSON metadata and optional export bitmap; recycle frees both.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import org.json.JSONObject

data class NativeMagicImage(val bitmap: Bitmap, val metadata: JSONObject, val exportBitmap: Bitmap? = null) {
    fun recycle() {
        bitmap.recycle()
        exportBitmap?.recycle()
    }
}
