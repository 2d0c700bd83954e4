/*
 * Holds the calculator's colour tables: a default palette and swatches keyed by
 * NativeTemperatureState for plain, selected and dark-mode number balls. Each swatch is built from
 * six-digit hex strings made fully opaque. Java callers see these values through the class
 * NativeCalculatorAppearanceKt.
 */
@file:JvmName("NativeCalculatorAppearanceKt")

package com.elvozo.app.nativeapp

internal val WECHAT_GLASS_PALETTE = CalculatorPalette()

// 深色主题下快乐8温度球的数字颜色；底色、描边沿用数字键配色。
internal val KL8_TEMPERATURE_DARK_INK = mapOf(
    NativeTemperatureState.HOTTEST to rgb("F27689"),
    NativeTemperatureState.HOT to rgb("F0B577"),
    NativeTemperatureState.WARM to rgb("E7C675"),
    NativeTemperatureState.COLD to rgb("75D1DD"),
    NativeTemperatureState.COLDEST to rgb("8CB5EF")
)

/**
 * Unselected swatches per state; every entry gives top and bottom the same value.
 */
internal val KL8_TEMPERATURE = mapOf(
    NativeTemperatureState.HOTTEST to swatch("FCE6EB", "FCE6EB", "CC5068", "A62E49"),
    NativeTemperatureState.HOT to swatch("FFEDDB", "FFEDDB", "BD6A1C", "925110"),
    NativeTemperatureState.WARM to swatch("FFF5CF", "FFF5CF", "A48620", "776015"),
    NativeTemperatureState.COLD to swatch("DFF5F6", "DFF5F6", "2796A8", "17677A"),
    NativeTemperatureState.COLDEST to swatch("E3ECFD", "E3ECFD", "497BD0", "315FA1")
)

/**
 * Selected swatches; every entry uses FFFFFF as its ink.
 */
internal val KL8_TEMPERATURE_SELECTED = mapOf(
    NativeTemperatureState.HOTTEST to swatch("BF415D", "BF415D", "410D1C", "FFFFFF"),
    NativeTemperatureState.HOT to swatch("B45A12", "B45A12", "3D1C00", "FFFFFF"),
    NativeTemperatureState.WARM to swatch("907008", "907008", "332500", "FFFFFF"),
    NativeTemperatureState.COLD to swatch("167C8C", "167C8C", "022830", "FFFFFF"),
    NativeTemperatureState.COLDEST to swatch("376CB8", "376CB8", "08203F", "FFFFFF")
)

internal val KL8_UNKNOWN_SELECTED = swatch("D8DDE3", "D8DDE3", "6A737E", "20252B")

/**
 * ORs in a full alpha byte, so "F27689" becomes 0xFFF27689, which toInt turns into a negative Int.
 * A non-hex string throws NumberFormatException when these tables are first initialised.
 */
private fun rgb(hex: String): Int = (0xFF000000 or hex.toLong(16)).toInt()

private fun swatch(top: String, bottom: String, line: String, ink: String): CalculatorSwatch =
    CalculatorSwatch(rgb(top), rgb(bottom), rgb(line), rgb(ink))
