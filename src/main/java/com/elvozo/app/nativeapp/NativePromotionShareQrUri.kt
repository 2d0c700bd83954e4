/*
 * Passes the activity, the bytes and the file name to ShareFileProvider.writeShareFile and returns
 * the Uri it gives back.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

private class NativePromotionShareQrUri(
    private val activity: NativePromotionActivity,
    private val bytes: ByteArray,
    private val name: String,
) {
    suspend operator fun invoke(): Uri = ShareFileProvider.writeShareFile(activity, bytes, name)
}
