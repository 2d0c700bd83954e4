/*
 * Hands draw-image bytes to ShareFileProvider.writeClipboardImage and returns the Uri that call
 * gives back.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal fun writeDrawImageClipboard(activity: NativeLotteryActivity, bytes: ByteArray): Uri =
    ShareFileProvider.writeClipboardImage(activity, bytes)
