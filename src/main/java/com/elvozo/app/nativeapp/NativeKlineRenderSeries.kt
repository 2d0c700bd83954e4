/*
 * Holds one kline series' label, color, stroke and dash styling with its nullable per-point
 * values.
 */
package com.elvozo.app.nativeapp

internal data class NativeKlineRenderSeries(
    val kind: NativeKlineSeriesKind,
    val label: String,
    val color: String,
    val values: List<Double?>,
    val strokeWidthDp: Float,
    val dashDp: List<Float> = emptyList()
)
