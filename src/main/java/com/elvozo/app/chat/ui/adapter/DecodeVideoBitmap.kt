package com.elvozo.app.chat.ui.adapter

import android.graphics.Bitmap
import com.elvozo.app.chat.media.ImageCompressor
import java.io.File

/** 解码视频消息的预览图片文件（带采样上限）。 */
internal fun decodeVideoBitmap(file: File?): Bitmap? =
    file?.let { ImageCompressor.decodeFileScaled(it.absolutePath, 500) }
