/*
 * Passes the activity and the given bytes to ShareFileProvider.writeClipboardImage and returns the
 * Uri it produces.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

private class NativePromotionCopyQrUri(
    private val activity: NativePromotionActivity,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(): Uri = ShareFileProvider.writeClipboardImage(activity, bytes)
}
