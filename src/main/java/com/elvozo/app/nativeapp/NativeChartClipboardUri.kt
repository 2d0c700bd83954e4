/*
 * Passes chart bytes to ShareFileProvider.writeClipboardImage and returns the Uri it gives.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal fun NativeChartActivity.writeClipboardChartUri(bytes: ByteArray): Uri =
    ShareFileProvider.writeClipboardImage(this, bytes)
