/*
 * Colour tables for lottery balls, keyed by temperature state, built from six-digit hex strings.
 * rgb turns each string into an opaque ARGB int, and swatch bundles four of them into a
 * CalculatorSwatch. Lotto tables cover only HOT, WARM and COLD, so looking up HOTTEST or COLDEST
 * there returns null.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.theme.AppPalette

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
