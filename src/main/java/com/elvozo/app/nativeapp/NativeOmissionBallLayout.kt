/*
 * Computes a radius for each point so that circles centred on the given coordinates stay inside
 * the left/top/right/bottom box and keep at least gap between neighbours, never exceeding maximum.
 * Each point's limit is the smaller of its nearest-neighbour distance and its distance to the
 * walls.
 */
package com.elvozo.app.nativeapp

import kotlin.math.abs
import kotlin.math.hypot

object NativeOmissionBallLayout {
    fun radii(
        x: FloatArray,
        y: FloatArray,
        maximum: Float,
        gap: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): FloatArray {
        require(x.size == y.size && maximum > 0f && gap >= 0f)
        // Two full-size circles plus the gap; centres farther apart than this never limit the
        // radius, so free starts here, e.g. maximum 10 and gap 2 give 22.
        val minimumGap = maximum * 2f + gap
        val result = FloatArray(x.size)
        for (index in x.indices) {
            var free = minimumGap
            // Walk outward in both directions while neighbours are still horizontally close enough to collide.
            for (offset in intArrayOf(-1, 1)) {
                var other = index + offset
                while (other in x.indices && abs(x[other] - x[index]) < minimumGap) {
                    val center = hypot(x[other] - x[index], y[other] - y[index])
                    free = minOf(free, center)
                    other += offset
                }
            }
            // Both circles shrink equally, so each gets half the nearest centre distance minus
            // gap: a neighbour 14 away gives (14 - 2) / 2 = 6.
            val collisionLimit = (free - gap) / 2f
            val wallLimit = minOf(
                x[index] - left,
                right - x[index],
                y[index] - top,
                bottom - y[index],
            )
            // A point on or outside the box gives a negative wall limit, which is clamped to zero.
            result[index] = minOf(maximum, collisionLimit, wallLimit).coerceAtLeast(0f)
        }
        return result
    }
}
