/*
 * Encodes the bitmap, writes it as a clipboard image through ShareFileProvider, and returns that
 * image's Uri.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.net.Uri

import com.elvozo.app.ShareFileProvider

suspend fun NativeMaterialsActivity.copyBitmapUri(bitmap: Bitmap): Uri =
  ShareFileProvider.writeClipboardImage(this, encode(bitmap))
