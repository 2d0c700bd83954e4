/*
 * Turns two drag points into rectangles for chart marks: a circle centred between the points, or a
 * square anchored at the first point and growing toward the second.
 */
package com.elvozo.app.nativeapp

import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max

object NativeChartMarkGeometry {
    fun circleBounds(x1: Float, y1: Float, x2: Float, y2: Float): RectF {
        val radius = max(abs(x2 - x1), abs(y2 - y1)) / 2f
        val centerX = (x1 + x2) / 2f
        val centerY = (y1 + y2) / 2f
        return RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
    }

    fun equalBounds(x1: Float, y1: Float, x2: Float, y2: Float): RectF {
        // The square's side is the larger drag span; for example, (10,10) to (4,16) gives side 6
        // and RectF(4,10,10,16).
        val side = max(abs(x2 - x1), abs(y2 - y1))
        return RectF(
            if (x2 < x1) x1 - side else x1,
            if (y2 < y1) y1 - side else y1,
            if (x2 < x1) x1 else x1 + side,
            if (y2 < y1) y1 else y1 + side
        )
    }
}
