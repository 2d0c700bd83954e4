/*
 * Builds omission (miss-streak) chart data for one selected number from a kline report. It walks
 * every available bar to compute running miss streaks, then turns finished streaks and hits inside
 * the visible window into events and adds any still-open streak. Rolling average lines come from
 * prefix sums. Levels derived from the hit probability set both the periods used to tag events and
 * the rolling window lengths.
 */
package com.elvozo.app.nativeapp

import kotlin.math.floor

internal object NativeLinkedChartData {
    fun omissionSeries(report: NativeKlineReport): NativeOmissionSeries {
        // Falls back to the visible bars when no history is present, which makes offset zero.
        val allBars = report.historyBars.ifEmpty { report.bars }
        val allHits = allBars.map { it.isHit }
        val visibleCount = report.bars.size.coerceAtMost(allHits.size)
        // Index in allBars of the first visible bar; events carry sourceIndex in full-history
        // coordinates and sourceIndex - offset in visible coordinates, so streaks begun before the
        // window still count.
        val offset = allHits.size - visibleCount
        val allPoints = mutableListOf<NativeOmissionPoint>()
        val completedTails = mutableMapOf<Int, CompletedTail>()
        var streak = 0
        allHits.forEachIndexed { index, isHit ->
            if (isHit) {
                // A finished streak is keyed by its last miss index, not by the ending hit: hits
                // at 0 and 4 give completedTails[3] with omission 3 and hitIndex 4.
                if (streak > 0) completedTails[index - 1] = CompletedTail(streak, index, allBars[index].rawHitCount)
                allPoints += NativeOmissionPoint(allBars[index].period, "", 0, true, allBars[index].hasSignal, allBars[index].hasDisappearing)
                streak = 0
            } else {
                streak += 1
                allPoints += NativeOmissionPoint(allBars[index].period, "", streak, false, allBars[index].hasSignal, allBars[index].hasDisappearing)
            }
        }
        val probabilityLevels = probabilityLevels(report.hitProbability)
        val theoryThreshold = probabilityLevels.firstOrNull()?.period
        // Running count of each omission length, and the count reached at each hit index
        val omissionHitCounts = mutableMapOf<Int, Int>()
        val completedHitNumbers = mutableMapOf<Int, Int>()
        val events = buildList<NativeOmissionEvent> {
            completedTails.forEach { (t, tail) ->
                if (t >= offset) {
                    val omission = tail.omission
                    // The map iterates in ascending index order, so hitNumber is the chronological
                    // ordinal of streaks of this exact length inside the window; the second 5-miss
                    // streak gets 2.
                    val hitNumber = (omissionHitCounts[omission] ?: 0) + 1
                    omissionHitCounts[omission] = hitNumber
                    completedHitNumbers[tail.hitIndex] = hitNumber
                    add(NativeOmissionEvent(
                        allBars[t].period,
                        t - offset,
                        t,
                        omission,
                        false,
                        true,
                        0,
                        hitNumber,
                        null,
                        (omission - 1).coerceAtLeast(0),
                        levelKey(omission, true, probabilityLevels),
                        allBars[t].hasSignal,
                        allBars[t].hasDisappearing,
                    ))
                }
            }
            allPoints.forEachIndexed { t, point ->
                if (t >= offset && point.hit) {
                    // A hit directly after another hit has no tail at t-1 and reports a previous
                    // omission of 0.
                    val previousOmission = completedTails[t - 1]?.omission ?: 0
                    val hitCount = allBars[t].rawHitCount
                    // Excess is how far the raw hit count passes the threshold, clamped to 1..5:
                    // threshold 2 with 4 hits gives "excess2", with 9 hits "excess5".
                    val excessLevel = if (hitCount > report.threshold) (hitCount - report.threshold).coerceAtLeast(1).coerceAtMost(5)?.toString().orEmpty() else ""
                    add(NativeOmissionEvent(
                        point.period, t - offset, t, 0, true, true,
                        hitCount,
                        completedHitNumbers.getOrDefault(t, 0),
                        previousOmission,
                        0,
                        if (excessLevel.isEmpty()) "normal" else "excess" + excessLevel,
                        allBars[t].hasSignal,
                        allBars[t].hasDisappearing,
                    ))
                }
            }
        }.toMutableList()

        val lastIndex = allPoints.lastIndex
        // Only data ending in misses has an open streak, reported as not completed with level
        // "current".
        if (lastIndex >= offset && lastIndex >= 0 && !allPoints[lastIndex].hit) {
            events.removeAll { it.sourceIndex == lastIndex && !it.hit }
            val last = allPoints[lastIndex]
            val omission = last.omission
            events += NativeOmissionEvent(
                last.period,
                lastIndex - offset,
                lastIndex,
                omission,
                false,
                false,
                0,
                0,
                null,
                (omission - 1).coerceAtLeast(0),
                "current",
                last.hasSignal,
                allPoints[lastIndex].hasDisappearing,
            )
        }
        // Events are ordered by bar position, misses before hits at the same index; sortWith is
        // stable, so ties keep insertion order.
        events.sortWith(compareBy<NativeOmissionEvent> { it.sourceIndex }.thenBy { it.hit })

        // Prefix sums of omissions for the rolling averages
        val prefixOmissions = DoubleArray(allPoints.size + 1)
        allPoints.mapIndexed { index, point -> point.omission }.forEachIndexed { index, omission -> prefixOmissions[index + 1] = prefixOmissions[index] + omission }
        val rollingLines = probabilityLevels.map { level ->
            NativeOmissionRollingLine(
                level.key,
                level.period,
                events.mapIndexed { eventIdx, event ->
                    val start = (event.sourceIndex - level.period + 1).coerceAtLeast(0)
                    // Windows near the start are shortened: period 3 at sourceIndex 1 starts at 0
                    // and averages two omissions.
                    val actual = event.sourceIndex - start + 1
                    // The x value is the event's position in the sorted list, not its bar index.
                    NativeOmissionRollingPoint(eventIdx, event.sourceIndex, if (actual > 0) (prefixOmissions[event.sourceIndex + 1] - prefixOmissions[start]) / actual else 0.0, actual)
                },
            )
        }

        // Only the last visibleCount points are returned; the expected interval is null when the
        // probability is not positive.
        return NativeOmissionSeries(
            report.game,
            report.zone,
            report.selectedNumber,
            visibleCount,
            allPoints.takeLast(visibleCount),
            report.hitProbability,
            if (report.hitProbability > 0) 1.0 / report.hitProbability else null,
            theoryThreshold,
            probabilityLevels,
            events,
            rollingLines,
            report.conditionKind == "digit-push",
        )
    }

    private data class CompletedTail(val omission: Int, val hitIndex: Int, val hitCount: Int)

    internal fun probabilityLevels(probability: Double): List<NativeOmissionProbabilityLevel> {
        if (!probability.isFinite() || probability <= 0) return emptyList()
        /**
         * Probabilities above 1 are capped, so the average is at least 1. For p = 0.3 the average
         * is 3.33 and the threshold 3, giving periods 3, 9, 18 and averages 3.33, 10, 20.
         */
        val theoryAverage = 1 / probability.coerceAtMost(1.0)
        val theoryThreshold = floor(theoryAverage).toInt().coerceAtLeast(1)
        return listOf("theory" to "理论", "triple" to "3倍", "sixfold" to "6倍").mapIndexed { index, (key, label) ->
            val multiplier = listOf(1, 3, 6)[index]
            NativeOmissionProbabilityLevel(key, label, multiplier, theoryAverage * multiplier, theoryThreshold * multiplier)
        }
    }

    internal fun levelKey(
        omission: Int,
        completed: Boolean,
        levels: List<NativeOmissionProbabilityLevel>,
    ): String {
        if (!completed) return "current"
        // Only an exact period match earns a level key; with periods 3, 9, 18 a 4-miss streak is
        // "normal".
        return levels.firstOrNull { it.period == omission }?.key ?: "normal"
    }
}
