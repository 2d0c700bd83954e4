/*
 * Ball colours of the lotto matrix workbench: a number's temperature swatch, selected or not, and
 * the ball drawable built from it (the same ball the KL8 tools draw).
 */
package com.elvozo.app.nativeapp

import android.graphics.drawable.Drawable

internal object NativeQuickNumberColors {
    /** A number without a temperature yet shows the calculator's disabled or unknown-selected swatch. */
    fun forState(state: NativeTemperatureState?, selected: Boolean): CalculatorSwatch =
        state?.let { NativeCalculatorAppearance.WECHAT_GLASS.lottoTemperatureSwatch(it, selected) }
            ?: if (selected) KL8_UNKNOWN_SELECTED else NativeCalculatorAppearance.WECHAT_GLASS.palette.disabled
}

/** The selection badge takes the swatch's ink and its halo the swatch's line. */
internal fun NativeQuickNumberDrawable(colors: CalculatorSwatch, selected: Boolean, density: Float): Drawable =
    NativeKl8NumberDrawable(colors, selected, density, colors.ink, colors.line)
