/*
 * Holds the inputs for drawing a poster: game summaries, texts, optional avatar and QR bitmaps,
 * and a theme id.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

data class NativePosterModel(
    val games: List<NativeDrawSummary>,
    val topText: String,
    val bottomText: String,
    val avatar: Bitmap?,
    val qr: Bitmap?,
    val storeLine: String,
    val stamp: String,
    val themeId: String = NativeDrawPosterThemes.defaultId,
)
