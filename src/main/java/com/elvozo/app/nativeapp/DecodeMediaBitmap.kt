/*
 * Decodes an image file at full size, or returns null when undecodable.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

private suspend fun decodeMediaBitmap(file: File): Bitmap? = BitmapFactory.decodeFile(file.path)
