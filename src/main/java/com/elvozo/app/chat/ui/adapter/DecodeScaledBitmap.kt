package com.elvozo.app.chat.ui.adapter

import android.graphics.Bitmap
import com.elvozo.app.chat.media.ImageCompressor
import java.io.File

/** Decodes [file] downsampled to 500px; null when there is no file. */
internal suspend fun decodeScaledBitmap(file: File?): Bitmap? =
    file?.let { ImageCompressor.decodeFileScaled(it.absolutePath, 500) }
