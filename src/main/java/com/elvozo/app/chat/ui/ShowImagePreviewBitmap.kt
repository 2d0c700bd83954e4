/*
 * Decodes an optional file via ImageCompressor with 1600; null gives null.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import com.elvozo.app.chat.media.ImageCompressor
import java.io.File

private suspend fun decodePreviewBitmap(file: File?): Bitmap? = file?.let { ImageCompressor.decodeFileScaled(it.absolutePath, 1600) }
