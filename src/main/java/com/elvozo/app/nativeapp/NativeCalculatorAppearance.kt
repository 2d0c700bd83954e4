/*
 * Defines the single calculator appearance and maps NativeTemperatureState values to
 * CalculatorSwatch colours. A selected state uses its own table, and a state with no entry falls
 * back to the unknown-selected swatch, the digit-key swatch or the disabled swatch.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.theme.AppPalette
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

/*
 * Colour tables for lottery balls, keyed by temperature state, built from six-digit hex strings.
 * rgb turns each string into an opaque ARGB int, and swatch bundles four of them into a
 * CalculatorSwatch. Lotto tables cover only HOT, WARM and COLD, so looking up HOTTEST or COLDEST
 * there returns null.
 */
/**
 * Plain ARGB ints rather than swatches, one per state.
 */
internal val KL8_TEMPERATURE_DARK_INK = mapOf(
    NativeTemperatureState.HOTTEST to rgb("FF8C9E"),
    NativeTemperatureState.HOT to rgb("F0B577"),
    NativeTemperatureState.WARM to rgb("E7C675"),
    NativeTemperatureState.COLD to rgb("75D1DD"),
    NativeTemperatureState.COLDEST to rgb("8CB5EF"),
)

// 快乐8温度球从最热到最冷依次为红、橙、黄、青、蓝。
internal val KL8_TEMPERATURE = mapOf(
    NativeTemperatureState.HOTTEST to swatch("FCE6EB", "FCE6EB", "CC5068", "A62E49"),
    NativeTemperatureState.HOT to swatch("FFEDDB", "FFEDDB", "BD6A1C", "925110"),
    NativeTemperatureState.WARM to swatch("FFF5CF", "FFF5CF", "A48620", "776015"),
    NativeTemperatureState.COLD to swatch("DFF5F6", "DFF5F6", "2796A8", "17677A"),
    NativeTemperatureState.COLDEST to swatch("E3ECFD", "E3ECFD", "497BD0", "315FA1"),
)

// 快乐8选中球使用温度深色。
internal val KL8_TEMPERATURE_SELECTED = mapOf(
    NativeTemperatureState.HOTTEST to swatch("BF415D", "BF415D", "410D1C", "FFFFFF"),
    NativeTemperatureState.HOT to swatch("B45A12", "B45A12", "3D1C00", "FFFFFF"),
    NativeTemperatureState.WARM to swatch("907008", "907008", "332500", "FFFFFF"),
    NativeTemperatureState.COLD to swatch("167C8C", "167C8C", "022830", "FFFFFF"),
    NativeTemperatureState.COLDEST to swatch("376CB8", "376CB8", "08203F", "FFFFFF"),
)

/**
 * A single swatch not keyed by any temperature state.
 */
internal val KL8_UNKNOWN_SELECTED = swatch("D8DDE3", "D8DDE3", "6A737E", "20252B")

// 乐透类未选温度球共用深色底色与描边，仅以字色区分温度。
internal val LOTTO_TEMPERATURE = mapOf(
    NativeTemperatureState.HOT to swatch("4B5259", "20252A", "59626B", "FF9636"),
    NativeTemperatureState.WARM to swatch("4B5259", "20252A", "59626B", "FFD348"),
    NativeTemperatureState.COLD to swatch("4B5259", "20252A", "59626B", "59D4FF"),
)

/**
 * Unlike the unselected lotto table, every field varies by state here.
 */
internal val LOTTO_TEMPERATURE_SELECTED = mapOf(
    NativeTemperatureState.HOT to swatch("FFBA57", "A73C00", "ED7D20", "FFFFFF"),
    NativeTemperatureState.WARM to swatch("FFF38A", "A66A00", "D5AA19", "211900"),
    NativeTemperatureState.COLD to swatch("8CECFF", "006A9E", "29A9DC", "062330"),
)

// 微信玻璃模式使用默认调色板。
internal val WECHAT_GLASS_PALETTE = CalculatorPalette()

/**
 * ORing in the alpha byte makes the result fully opaque even when the string carries its own
 * alpha, so "000000" becomes 0xFF000000, a negative Int. Non-hex text throws
 * NumberFormatException.
 */
internal fun rgb(hex: String): Int = (hex.toLong(16) or 0xFF000000L).toInt()

/**
 * Arguments pass to CalculatorSwatch by position, so their order must match its constructor.
 */
internal fun swatch(
    top: String,
    bottom: String,
    line: String,
    ink: String,
): CalculatorSwatch = CalculatorSwatch(
    rgb(top),
    rgb(bottom),
    rgb(line),
    rgb(ink),
)

/**
 * Returns the given palette unchanged.
 */
fun calculatorColors(base: AppPalette): AppPalette = base
