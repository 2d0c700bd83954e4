package com.elvozo.app.nativeapp

/**
 * A drawing point stored as fractions of the trend chart's width and height.
 */
data class NativeTrendDrawingPoint(val x: Float, val y: Float) {
    /**
     * Both fractions inside 0..1; a value that is not finite becomes 0.
     */
    fun clamped(): NativeTrendDrawingPoint = NativeTrendDrawingPoint(
        if (x.isFinite()) x.coerceIn(0f, 1f) else 0f,
        if (y.isFinite()) y.coerceIn(0f, 1f) else 0f,
    )
}
