/*
 * Defines the single calculator appearance and maps NativeTemperatureState values to
 * CalculatorSwatch colours. A selected state uses its own table, and a state with no entry falls
 * back to the unknown-selected swatch, the digit-key swatch or the disabled swatch.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.theme.AppTheme

internal enum class NativeCalculatorAppearance(
    val preference: String,
    val label: String,
) {
    WECHAT_GLASS("wechat-glass", "轻玻璃");

    val palette: CalculatorPalette
        get() = WECHAT_GLASS_PALETTE

    /**
     * Keeps the digit key's top, bottom and line colours and changes only the ink. In dark mode
     * the ink comes from KL8_TEMPERATURE_DARK_INK; otherwise it comes from the KL8_TEMPERATURE
     * swatch. Either way it falls back to the digit key's ink.
     */
    fun temperatureSwatch(state: NativeTemperatureState): CalculatorSwatch = CalculatorSwatch {
        val digitKey = palette.digitKey
        intArrayOf(
            digitKey.top,
            digitKey.bottom,
            digitKey.line,
            if (AppTheme.mode.isDark) KL8_TEMPERATURE_DARK_INK[state] ?: digitKey.ink
            else KL8_TEMPERATURE[state]?.ink ?: digitKey.ink,
        )
    }

    fun kl8TemperatureSwatch(state: NativeTemperatureState, selected: Boolean = false): CalculatorSwatch =
        if (selected) KL8_TEMPERATURE_SELECTED[state] ?: KL8_UNKNOWN_SELECTED
        else KL8_TEMPERATURE[state] ?: palette.digitKey

    fun lottoTemperatureSwatch(state: NativeTemperatureState, selected: Boolean = false): CalculatorSwatch =
        if (selected) LOTTO_TEMPERATURE_SELECTED[state] ?: KL8_UNKNOWN_SELECTED
        else LOTTO_TEMPERATURE[state] ?: palette.disabled

    companion object {
        const val PREFERENCES = "native_calculator_appearance"
        const val KEY = "fc3d_theme"

        /**
         * Every stored value, including null and unknown ones, resolves to WECHAT_GLASS, the only
         * constant.
         */
        fun fromPreference(value: String?): NativeCalculatorAppearance = when (value) {
            "wechat-glass", "graphite", "jade" -> NativeCalculatorAppearance.WECHAT_GLASS
            else -> NativeCalculatorAppearance.WECHAT_GLASS
        }
    }
}
