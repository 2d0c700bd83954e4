/*
 * Runs the bitmap through encode, saves the bytes as a clipboard image and returns that image's
 * Uri.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal suspend fun NativeVideoPickerActivity.copyBitmapUri(bitmap: Bitmap): Uri =
    ShareFileProvider.writeClipboardImage(this, encode(bitmap))
