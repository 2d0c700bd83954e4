/*
 * Builds a calculator key background from two layers: a darkened base with a border, and a
 * top-to-bottom gradient face inset over it. An unpressed key leaves a lip of base showing below
 * the face, 3 dp or 6 dp when emphasized. A pressed key moves the face down 2 dp and removes the
 * lip, so it looks pushed in.
 */
package com.elvozo.app.nativeapp

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

internal fun raisedCalculatorKey(
    colors: CalculatorSwatch,
    density: Float,
    pressed: Boolean = false,
    emphasized: Boolean = false,
) = LayerDrawable(
    arrayOf<Drawable>(
        GradientDrawable().apply {
            cornerRadius = density.dp(6).toFloat()
            setColor(colors.line.darken(0.24f))
            setStroke(density.dp(1), colors.line)
        },
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(if (pressed) colors.top.darken(0.08f) else colors.top, colors.bottom),
        ).apply {
            cornerRadius = density.dp(6).toFloat()
            setStroke(density.dp(if (emphasized) 2 else 1), colors.line)
        },
    ),
).apply {
    setLayerInset(1, 0, if (pressed) density.dp(2) else 0, 0, if (pressed) 0 else density.dp(if (emphasized) 6 else 3))
}

/**
 * Truncates to whole pixels but never goes below 1, so thin strokes do not disappear on
 * low-density screens.
 */
private fun Float.dp(value: Int) = (value * this).toInt().coerceAtLeast(1)

/**
 * Scales each RGB channel toward black and drops alpha; fraction 0.24 turns a channel value of 200
 * into 152.
 */
private fun Int.darken(fraction: Float): Int {
    val amount = 1 - fraction
    return Color.rgb(
        (Color.red(this) * amount).toInt(),
        (Color.green(this) * amount).toInt(),
        (Color.blue(this) * amount).toInt(),
    )
}
