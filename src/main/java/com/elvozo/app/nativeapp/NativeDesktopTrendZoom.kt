/*
 * Keeps zoom factors between 0.8 and 1.4, moving in tenth steps.
 */
package com.elvozo.app.nativeapp

import kotlin.math.roundToInt

internal object NativeDesktopTrendZoom {

    const val MIN = 0.8f
    const val MAX = 1.4f

    val presets = (8..14).map { it / 10f }

    fun clamp(value: Float) = value.coerceIn(MIN, MAX)
    /**
     * Snaps to tenths: step(1.04, 1) rounds 10.4 to 10, adds 1 and gives 1.1.
     */
    fun step(value: Float, delta: Int) = (((value * 10f).roundToInt() + delta).coerceIn(8, 14) / 10f)
    fun percent(value: Float) = (value * 100f).roundToInt()
}
