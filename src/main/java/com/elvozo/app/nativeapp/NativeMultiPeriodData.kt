/*
 * Builds a rolling-window hit-rate series from a kline report's bars and scales probability
 * deviations for display. series clamps the window and derives the expected hits per window from
 * the report's hit probability. It walks the bars once, keeping a sliding hit count and a
 * consecutive-miss streak, and emits one point per full window. normalizedDeviation is independent
 * and maps a deviation into [-1, 1].
 */
package com.elvozo.app.nativeapp

import kotlin.math.max
import kotlin.math.roundToInt

object NativeMultiPeriodData {
    const val DEFAULT_ROLLING_WINDOW: Int = 5

    /** 偏差按剩余概率空间（下限 0.01）归一化，放大 1.8 倍后截到 [-1, 1]。 */
    fun normalizedDeviation(deviation: Double, theoreticalProbability: Double): Double {
        if (deviation == 0.0) return 0.0
        val probability = theoreticalProbability.coerceIn(0.0, 1.0)
        // A positive deviation is measured against the room above p, a negative one against the
        // room below. Example: deviation 0.1 with p 0.2 gives room 0.8, then 0.1/0.8*1.8 = 0.225.
        val room = if (deviation > 0.0) max(0.01, 1.0 - probability) else max(0.01, probability)
        return (deviation / room * 1.8).coerceIn(-1.0, 1.0)
    }

    /** 按滚动窗口统计命中数、命中率与连续未中，生成多期走势序列；有历史柱时优先用历史柱。 */
    fun series(
        report: NativeKlineReport,
        rollingWindow: Int = DEFAULT_ROLLING_WINDOW,
    ): NativeMultiPeriodSeries {
        val window = rollingWindow.coerceIn(1, 100)
        val theoreticalProbability = report.hitProbability.coerceIn(0.0, 1.0)
        val theoreticalHits = (window.toDouble() * theoreticalProbability).roundToInt().coerceIn(0, window)
        // Example: window 5 with p 0.2 expects 1 hit, so 4 straight misses flag a point. With p
        // 1.0 it expects 5 hits, and max keeps the threshold at 1.
        val missThreshold = max(1, window - theoreticalHits)
        // Non-empty historyBars replace bars for the walk. The takeLast below keeps only as many
        // trailing points as report.bars has, so earlier history only fills the first windows.
        val bars = report.historyBars.ifEmpty { report.bars }
        val points = buildList {
            var hits = 0
            var misses = 0
            bars.forEachIndexed { index, bar ->
                hits += if (bar.isHit) 1 else 0
                misses = if (bar.isHit) 0 else misses + 1
                // 滑出窗口的那一期若命中则扣除
                if (index >= window && bars[index - window].isHit) hits--
                if (index >= window - 1) {
                    // Reached only once index covers a full window, so 8 bars with window 5 yield
                    // 4 points. The first of those spans bars 0 to 4, and each point carries its
                    // first period as the window start.
                    val actualProbability = hits / window.toDouble()
                    add(
                        NativeMultiPeriodPoint(
                            bar.period,
                            bars[index - window + 1].period,
                            hits,
                            actualProbability,
                            actualProbability - theoreticalProbability,
                            misses,
                            misses >= missThreshold,
                            bar.isHit,
                            bar.hasSignal,
                            bar.hasDisappearing,
                        ),
                    )
                }
            }
        }.takeLast(report.bars.size)
        return NativeMultiPeriodSeries(
            report.game,
            report.zone,
            report.selectedNumber,
            report.bars.size,
            window,
            theoreticalProbability,
            theoreticalHits,
            missThreshold,
            points,
            report.conditionKind == "digit-push",
        )
    }
}
