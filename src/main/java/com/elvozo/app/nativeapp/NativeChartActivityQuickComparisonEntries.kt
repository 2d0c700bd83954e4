/*
 * Builds one comparison entry per indicator condition, each holding K-line history and omission
 * and multi-period series derived from it. Conditions come from the caller when given, otherwise
 * they are expanded from the base condition according to its kind and the game mode. Every history
 * uses the same source rows, game and window.
 */
package com.elvozo.app.nativeapp

internal suspend fun quickComparisonEntries(
    requestedConditions: List<NativeQuickIndicatorCondition>?,
    base: NativeQuickIndicatorCondition,
    digitMode: Boolean,
    digitGame: Boolean,
    targetGame: String,
    coldPlans: Boolean,
    sourceRows: List<NativeDrawRow>,
    safePeriod: Int,
): List<NativeQuickComparisonEntry> {
    // Only null triggers expansion; an empty requested list yields no entries. Digit kinds are
    // matched before the non-digit-game branches.
    val conditions = requestedConditions ?: when {
        base.kind == "digit-drop" -> listOf(base)
        base.kind == "digit-push" ->
            if (digitMode) {
                (0..9).map { n ->
                    NativeQuickIndicatorData.digitPushCondition(targetGame, base.positions, base.pushMode, n)
                }
            } else listOf(base)
        !digitGame && base.kind == "lotto-compound" -> base.lottoConditions.mapIndexed { i, rule ->
            val minHit = rule.counts.minOrNull() ?: 1
            NativeQuickIndicatorData.lottoCondition(
                game = targetGame,
                zoneKey = rule.zoneKey,
                selectedNumbers = rule.numbers,
                threshold = minHit,
                matchMode = if (rule.counts.size > 1) "above" else "fixed",
            ).copy(
                // 新条件沿用当前条件的 playPick
                playPick = base.playPick,
                label = if (coldPlans) "方案${i + 1} · ${rule.numbers.size}码中≥$minHit"
                else "条件${i + 1} · ${rule.counts.sorted().joinToString("/") { "出$it" }}",
            )
        }
        !digitGame -> listOf(base)
        digitMode -> NativeQuickIndicatorData.digitComparisonConditions(base)
        else -> NativeQuickIndicatorData.shapeComparisonConditions(base)
    }
    return conditions.map { item ->
        val history = NativeKlineData.report(
            rows = sourceRows,
            game = targetGame,
            zoneKey = item.zoneKey,
            window = safePeriod,
            condition = item,
        )
        NativeQuickComparisonEntry(
            title = item.label,
            kline = history,
            omission = NativeLinkedChartData.omissionSeries(history),
            multi = NativeMultiPeriodData.series(history),
            condition = item,
        )
    }
}
