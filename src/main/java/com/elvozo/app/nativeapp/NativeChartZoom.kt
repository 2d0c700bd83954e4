/*
 * Zoom rules shared by the chart views: the range a pinch or a setting may reach, the label shown
 * for it, and the width one bar gets on the canvas at a zoom.
 */
package com.elvozo.app.nativeapp

import kotlin.math.max
import kotlin.math.roundToInt

object NativeChartZoom {
    const val MIN = 0.5f
    const val MAX = 4f

    /**
     * Keeps a zoom inside MIN..MAX at two decimals; a value that is not finite means no zoom (1).
     */
    fun normalize(value: Float): Float =
        if (!value.isFinite()) 1f else (value.coerceIn(MIN, MAX) * 100f).roundToInt() / 100f

    fun label(zoom: Float): String = "${(normalize(zoom) * 100f).roundToInt()}%"

    /**
     * The base width times the zoom, never below minimum. Linked panels (external crosshair) snap
     * it to whole pixels so the columns of the stacked panels stay aligned.
     */
    fun canvasItemWidth(base: Float, minimum: Float, zoom: Float, externalCrosshair: Boolean): Float {
        val width = max(minimum, base * normalize(zoom))
        return if (externalCrosshair) max(1f, width.roundToInt().toFloat()) else width
    }
}
