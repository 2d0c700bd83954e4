/*
 * Named chart indicator presets, each carrying a display label string.
 */
package com.elvozo.app.nativeapp

internal enum class NativeChartIndicatorPreset(val label: String) {
    BARE("裸K"),
    COMPACT("简洁三线"),
    MA("MA均线"),
    EMA("EMA均线"),
    BOLL("BOLL通道"),
    CUSTOM("自定义"),
}
