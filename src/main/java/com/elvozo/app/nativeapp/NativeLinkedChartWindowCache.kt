/*
 * Precomputes hit and omission summaries over a report's history bars once, so windowed chart
 * series can be cut from any end position without rescanning everything before the window. The
 * factory builds prefix sums of hits and of running omission lengths, plus the ascending positions
 * of every hit. The omission and multi-period builders use these to seed their counters at the
 * window start and then walk only the displayed bars. The "At" entry points first map a source
 * index to a history position by binary search, then clamp the window so it never starts before
 * position zero.
 */
package com.elvozo.app.nativeapp

import kotlin.math.roundToInt

/**
 * Holds the report it was built from, and answers every window against that report's history bars.
 */
class NativeLinkedChartWindowCache private constructor(
    private val base: NativeKlineReport,
    private val hitPrefix: IntArray,
    private val omissionPrefix: IntArray,
    private val hitIndices: IntArray,
    private val levels: List<NativeOmissionProbabilityLevel>,
) {
    /**
     * Ends at the last history position and shows as many bars as the report has display bars.
     */
    fun omission(report: NativeKlineReport): NativeOmissionSeries =
        omissionWindow(report.historyBars.lastIndex, report.bars.size)

    fun omissionAt(endIndex: Int, window: Int): NativeOmissionSeries {
        val endPosition = barPositionAt(endIndex)
        // Clamping to endPosition + 1 keeps displayStart at zero or above; an endPosition of -1
        // clamps the count to zero, which yields the empty series.
        return omissionWindow(endPosition, window.coerceAtMost(endPosition + 1))
    }

    private fun omissionWindow(end: Int, displayCount: Int): NativeOmissionSeries {
        val history = base.historyBars
        // An empty result still carries the probability, its inverse when positive, and the
        // levels, but no events and rolling lines.
        if (end < 0 || displayCount <= 0) {
            return NativeOmissionSeries(
                base.game, base.zone, base.selectedNumber, 0, emptyList(), base.hitProbability,
                base.hitProbability.takeIf { it > 0.0 }?.let { 1.0 / it }, levels.firstOrNull()?.period,
                levels, emptyList(), emptyList(), base.conditionKind == "digit-push",
            )
        }
        val displayStart = end - displayCount + 1
        val previousHit = previousHit(displayStart - 1)
        // Seeds the run length from bars before the window: with displayStart 10 and the last
        // earlier hit at 6, bars 7, 8 and 9 give 3; with no earlier hit, every bar before the
        // window counts as a miss.
        var omission = if (previousHit >= 0) displayStart - previousHit - 1 else displayStart
        val series = ArrayList<NativeOmissionPoint>(displayCount)
        val events = ArrayList<NativeOmissionEvent>(displayCount)
        val runOccurrence = mutableMapOf<Int, Int>()
        val occurrenceByIndex = mutableMapOf<Int, Int>()
        for (index in displayStart..end) {
            val bar = history[index]
            if (bar.isHit) {
                // A miss run gets its own event on the bar before the hit, but only when that bar
                // is inside the window, so a run that began before the window start is not split.
                if (omission > 0 && index - 1 >= displayStart) {
                    // Counts how often a run of this exact length has ended within the window; two
                    // runs of length 3 give occurrences 1 and 2, and the hit event reuses that
                    // number.
                    val occurrence = (runOccurrence[omission] ?: 0) + 1
                    runOccurrence[omission] = occurrence
                    occurrenceByIndex[index] = occurrence
                    val previous = history[index - 1]
                    events.add(NativeOmissionEvent(
                        previous.period, index - 1 - displayStart, index - 1, omission,
                        false, true, 0, occurrence, null, (omission - 1).coerceAtLeast(0),
                        NativeLinkedChartData.levelKey(omission, true, levels),
                        previous.hasSignal, previous.hasDisappearing,
                    ))
                }
                // Excess over the threshold, kept within 1 to 5: threshold 2 with rawHitCount 9
                // gives 7, clamped to 5, so "excess5".
                val level = (bar.rawHitCount - base.threshold).coerceAtLeast(1).coerceAtMost(5)
                val occurrence = occurrenceByIndex[index] ?: 0
                val eventLevel = if (bar.rawHitCount > base.threshold) "excess$level" else "normal"
                // The hit event records the run length that just ended, so this must happen before
                // omission is reset below.
                events.add(NativeOmissionEvent(
                    bar.period, index - displayStart, index, 0, true, true, bar.rawHitCount,
                    occurrence, omission, 0, eventLevel, bar.hasSignal, bar.hasDisappearing,
                ))
                omission = 0
                series.add(NativeOmissionPoint(bar.period, "", omission, true, bar.hasSignal, bar.hasDisappearing))
            } else {
                omission += 1
                series.add(NativeOmissionPoint(bar.period, "", omission, false, bar.hasSignal, bar.hasDisappearing))
            }
        }
        val current = history[end]
        // When the window ends on a miss, the still-open run is reported as a "current" event
        // carrying its running length.
        if (!current.isHit) {
            events.removeAll { it.sourceIndex == end && !it.hit }
            events.add(NativeOmissionEvent(
                current.period, end - displayStart, end, omission, false, false, 0, 0, null,
                (omission - 1).coerceAtLeast(0), "current", current.hasSignal, current.hasDisappearing,
            ))
        }
        // Orders events by position, with a non-hit event placed before a hit at the same
        // position.
        events.sortWith(compareBy<NativeOmissionEvent> { it.sourceIndex }.thenBy { it.hit })
        val lines = levels.map { level ->
            NativeOmissionRollingLine(level.key, level.period, events.mapIndexed { pointIndex, event ->
                val start = (event.sourceIndex - level.period + 1).coerceAtLeast(0)
                val actual = event.sourceIndex - start + 1
                // Prefix difference sums the running omission values over start..sourceIndex in
                // constant time.
                val omitted = omissionPrefix[event.sourceIndex + 1] - omissionPrefix[start]
                NativeOmissionRollingPoint(pointIndex, event.sourceIndex, if (actual > 0) omitted.toDouble() / actual else 0.0, actual)
            })
        }
        return NativeOmissionSeries(
            base.game, base.zone, base.selectedNumber, series.size, series,
            base.hitProbability, base.hitProbability.takeIf { it > 0.0 }?.let { 1.0 / it },
            levels.firstOrNull()?.period, levels, events, lines, base.conditionKind == "digit-push",
        )
    }

    fun multi(report: NativeKlineReport, rollingWindow: Int = 5): NativeMultiPeriodSeries =
        multiWindow(report.historyBars.lastIndex, report.bars.size, rollingWindow)

    fun multiAt(endIndex: Int, window: Int, rollingWindow: Int = 5): NativeMultiPeriodSeries {
        val endPosition = barPositionAt(endIndex)
        return multiWindow(endPosition, window.coerceAtMost(endPosition + 1), rollingWindow)
    }

    private fun multiWindow(end: Int, displayCount: Int, rollingWindow: Int = 5): NativeMultiPeriodSeries {
        val history = base.historyBars
        // A rolling window of 5 with probability 0.3 gives round(1.5) = 2 minimum hits and an
        // abnormal limit of max(1, 3) = 3.
        val windowSize = rollingWindow.coerceIn(1, 100)
        val probability = base.hitProbability.coerceIn(0.0, 1.0)
        val minimumHits = (windowSize * probability).roundToInt().coerceIn(0, windowSize)
        val abnormalLimit = maxOf(1, windowSize - minimumHits)
        if (end < 0 || displayCount <= 0) {
            return NativeMultiPeriodSeries(base.game, base.zone, base.selectedNumber, 0, windowSize, probability, minimumHits, abnormalLimit, emptyList())
        }
        val displayStart = end - displayCount + 1
        // Starts with the hits in the windowSize bars just before the window, so the first loop
        // step can add the current bar and drop the oldest one.
        var hits = hitPrefix[displayStart] - hitPrefix[maxOf(0, displayStart - windowSize)]
        val previousHit = previousHit(displayStart - 1)
        var omission = if (previousHit >= 0) displayStart - previousHit - 1 else displayStart
        val points = ArrayList<NativeMultiPeriodPoint>(displayCount)
        for (index in displayStart..end) {
            val bar = history[index]
            if (bar.isHit) hits += 1
            // Drops the bar leaving the window, keeping hits equal to the count over index -
            // windowSize + 1 through index.
            if (index >= windowSize && history[index - windowSize].isHit) hits -= 1
            omission = if (bar.isHit) 0 else omission + 1
            // Points are emitted only once a full rolling window fits, so windows near the history
            // start give fewer points than displayCount.
            if (index >= windowSize - 1) {
                val start = history[index - windowSize + 1].period
                val ratio = hits.toDouble() / windowSize
                // A bar is flagged abnormal when its miss run reaches the abnormal limit.
                points.add(NativeMultiPeriodPoint(bar.period, start, hits, ratio, ratio - probability, omission, omission >= abnormalLimit, bar.isHit, bar.hasSignal, bar.hasDisappearing))
            }
        }
        return NativeMultiPeriodSeries(
            base.game, base.zone, base.selectedNumber, displayCount, windowSize,
            probability, minimumHits, abnormalLimit, points.takeLast(displayCount),
            base.conditionKind == "digit-push",
        )
    }

    // Position of the last history bar whose source index is at most endIndex, or -1.
    private fun barPositionAt(endIndex: Int): Int {
        val history = base.historyBars
        if (history.isEmpty()) return -1
        var low = 0
        var high = history.lastIndex
        var match = -1
        while (low <= high) {
            val middle = (low + high) ushr 1
            // Relies on history bars being in ascending sourceIndex order; on equal keys the
            // search keeps moving right, so it finds the last match.
            if (history[middle].sourceIndex <= endIndex) {
                match = middle
                low = middle + 1
            } else {
                high = middle - 1
            }
        }
        return match
    }

    // Last hit position at or before index, or -1.
    private fun previousHit(index: Int): Int {
        // Returns the history position of the hit, not its slot in hitIndices; the search depends
        // on the ascending order built in from.
        if (index < 0 || hitIndices.isEmpty()) return -1
        var low = 0
        var high = hitIndices.lastIndex
        var match = -1
        while (low <= high) {
            val middle = (low + high) ushr 1
            val value = hitIndices[middle]
            if (value <= index) {
                match = value
                low = middle + 1
            } else {
                high = middle - 1
            }
        }
        return match
    }

    companion object {
        fun from(report: NativeKlineReport): NativeLinkedChartWindowCache {
            val history = report.historyBars
            // Prefix sums of hits and of running omission lengths, offset by one.
            val hits = IntArray(history.size + 1)
            // Each slot adds the running omission after that bar, which is 0 on a hit, so three
            // misses then a hit add 1, 2, 3 and 0.
            val omissions = IntArray(history.size + 1)
            val indices = ArrayList<Int>(history.size / 3)
            var omission = 0
            history.forEachIndexed { index, bar ->
                hits[index + 1] = hits[index] + if (bar.isHit) 1 else 0
                omission = if (bar.isHit) 0 else omission + 1
                omissions[index + 1] = omissions[index] + omission
                // Positions are appended in loop order, so hitIndices is ascending as previousHit
                // requires.
                if (bar.isHit) indices.add(index)
            }
            return NativeLinkedChartWindowCache(
                base = report,
                hitPrefix = hits,
                omissionPrefix = omissions,
                hitIndices = indices.toIntArray(),
                levels = NativeLinkedChartData.probabilityLevels(report.hitProbability),
            )
        }
    }
}
