/*
 * Writes export bytes to a shareable file, named from the lottery id and chosen format, and
 * returns its Uri.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal suspend fun NativeCustomLotteryActivity.exportUri(
    bytes: ByteArray,
    lotteryId: Long,
    option: NativeCustomLotteryExportOption
): Uri = ShareFileProvider.writeShareFile(
    this,
    bytes,
    NativeCustomLotteryExportData.fileName(lotteryId, option.format)
)
