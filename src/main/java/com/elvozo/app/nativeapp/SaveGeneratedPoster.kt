/*
 * Saves poster PNG bytes through NativeChartAlbum under a file name built from stamp.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

internal fun NativeDrawPosterActivity.saveGeneratedPoster(bytes: ByteArray, stamp: String): Uri =
    NativeChartAlbum.save(this, bytes, "示例应用-开奖海报-$stamp.png")
