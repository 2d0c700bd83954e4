/*
 * Holds one K-line result for a game and zone; indicatorBars and historyBars default to bars, and
 * source indices and size default to zero.
 */
package com.elvozo.app.nativeapp

data class NativeKlineReport(
    val game: String,
    val zone: NativeOmissionZone,
    val window: Int,
    val selectedNumber: Int,
    val threshold: Int,
    val matchMode: String,
    val bars: List<NativeKlineBar>,
    val sourceStartIndex: Int = 0,
    val sourceEndIndex: Int = 0,
    val sourceSize: Int = 0,
    val indicatorBars: List<NativeKlineBar> = bars,
    val hitProbability: Double = 0.0,
    val historyBars: List<NativeKlineBar> = bars,
    val conditionLabel: String = "",
    val conditionKind: String = "",
)
