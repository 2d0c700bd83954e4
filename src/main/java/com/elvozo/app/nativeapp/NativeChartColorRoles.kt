/*
 * Maps a chart series colour to the colour drawn in the current theme: on dark themes it stays as
 * given, on light themes a colour too light to read on a light page is darkened.
 */
package com.elvozo.app.nativeapp

import android.graphics.Color
import com.elvozo.app.theme.AppTheme

object NativeChartColorRoles {
    fun series(color: Int): Int {
        if (AppTheme.current.mode.isDark) return color
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0
        if (luminance < 0.6) return color
        // Yellow (255, 223, 43) at luminance about 0.8 keeps 60% of each channel.
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) * 0.6).toInt(),
            (Color.green(color) * 0.6).toInt(),
            (Color.blue(color) * 0.6).toInt(),
        )
    }
}
