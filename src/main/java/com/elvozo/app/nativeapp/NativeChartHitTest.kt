/*
 * Computes Euclidean distances from a point (x, y) to another point and to the nearest point of a
 * line segment.
 */
package com.elvozo.app.nativeapp

import kotlin.math.hypot

internal object NativeChartHitTest {
    fun pointDistance(x: Float, y: Float, pointX: Float, pointY: Float): Float {
        return hypot(x - pointX, y - pointY)
    }

    fun segmentDistance(
        x: Float,
        y: Float,
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
    ): Float {
        val dx = endX - startX
        val dy = endY - startY
        val lengthSquared = dx * dx + dy * dy
        // A zero-length segment has no direction to project onto, so it is measured as a single
        // point.
        if (lengthSquared <= 0f) return pointDistance(x, y, startX, startY)
        // The projection is clamped to 0..1 so the nearest point stays between the ends. For
        // example, start (0,0), end (10,0) and point (14,3) give 1.4, clamped to 1, so the
        // distance is 5.
        val projection = (((x - startX) * dx + (y - startY) * dy) / lengthSquared).coerceIn(0f, 1f)
        return pointDistance(x, y, startX + projection * dx, startY + projection * dy)
    }
}
