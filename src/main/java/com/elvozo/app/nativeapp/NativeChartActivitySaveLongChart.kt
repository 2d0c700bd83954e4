/*
 * Encodes a long chart bitmap to PNG and stores it as a share file named with the game and
 * one-based index, returning its URI.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal fun NativeChartActivity.saveLongChart(bitmap: Bitmap, index: Int): Uri =
    ShareFileProvider.writeShareFile(
        this,
        encodeChartPng(bitmap),
        "chart-${game}-long-${index + 1}.png"
    )
