/*
 * Converts the stored bitmap into a byte array, when invoked, by calling the activity's qrBytes.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

private class NativePromotionShareQrBytes(
    private val activity: NativePromotionActivity,
    private val bitmap: Bitmap,
) {
    suspend operator fun invoke(): ByteArray = activity.qrBytes(bitmap)
}
