/*
 * Saves encoded draw-image bytes through NativeChartAlbum with a PNG file name stamped in
 * milliseconds.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

internal fun saveDrawImage(activity: NativeLotteryActivity, bytes: ByteArray): Uri =
    NativeChartAlbum.save(activity, bytes, "彩枢汇开奖-${System.currentTimeMillis()}.png")
