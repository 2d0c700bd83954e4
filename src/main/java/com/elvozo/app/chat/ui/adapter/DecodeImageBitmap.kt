package com.elvozo.app.chat.ui.adapter

import android.graphics.Bitmap
import com.elvozo.app.chat.media.ImageCompressor
import java.io.File

/** 解码图片消息的图片文件（带采样上限）。 */
internal fun decodeImageBitmap(file: File?): Bitmap? =
    file?.let { ImageCompressor.decodeFileScaled(it.absolutePath, 600) }
