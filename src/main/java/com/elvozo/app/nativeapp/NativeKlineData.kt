/*
 * Builds a cumulative bar series from draw history: each period is checked against a condition,
 * marked as a hit or a miss, and turned into a bar whose height is the negative base-10 log of its
 * bucket probability. Hits stack upward and misses downward. All three public entry points go
 * through buildReport, which sorts rows by period, evaluates them and cuts them off at an end
 * index. It then computes the visible bars, an extended set rebased so the visible part starts at
 * zero, and the full history. window and windowEndingAt re-slice historyBars from a finished
 * report without evaluating rows again, and Kl8NumberHistory caches per-row bitmasks so each later
 * evaluation only counts overlapping bits.
 */
package com.elvozo.app.nativeapp

import kotlin.math.ln
import kotlin.math.sqrt

internal object NativeKlineData {
    /**
     * Number of bars used when report is called without a window argument.
     */
    const val DEFAULT_WINDOW = 100

    // Extra bars kept before the visible window so indicators have history to warm up on.
    private const val INDICATOR_LOOKBACK = 199

    fun report(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        window: Int = DEFAULT_WINDOW,
        selectedNumber: Int = defaultNumber(game),
        threshold: Int = 1,
        matchMode: String = "above",
        endIndex: Int? = null,
        condition: NativeQuickIndicatorCondition? = null,
        relationNumber: Int? = null,
    ): NativeKlineReport = buildReport(rows, game, zoneKey, window, selectedNumber, threshold, matchMode, endIndex, condition, relationNumber)

    /**
     * Reuses the history's presorted rows and cached masks, so a caller that evaluates many kl8
     * conditions pays for sorting and mask building only once. Number, threshold and mode are
     * taken from the condition itself.
     */
    internal fun kl8NumberReport(
        history: Kl8NumberHistory,
        window: Int,
        condition: NativeQuickIndicatorCondition,
    ): NativeKlineReport = buildReport(
        history.source,
        "kl8",
        "main",
        window,
        condition.primaryNumber,
        condition.threshold,
        condition.matchMode,
        null,
        condition,
        null,
        kl8NumberHistory = history,
    )

    /**
     * Charts a precomputed hit set rather than a quick-indicator condition: a row scores 1 if its
     * period is in hitPeriods and 0 otherwise. The game's first zone is used, and the bar
     * probabilities come only from the given probability.
     */
    internal fun searchReport(
        rows: List<NativeDrawRow>,
        game: String,
        window: Int,
        label: String,
        width: Int,
        hitPeriods: Set<String>,
        probability: Double,
        fullHitMagnitude: Double? = null,
    ): NativeKlineReport = buildReport(
        rows,
        game,
        NativeOmissionData.zonesForGame(game).first().key,
        window,
        defaultNumber(game),
        1,
        "above",
        null,
        null,
        null,
        SearchHits(label, width, hitPeriods, probability, fullHitMagnitude),
    )

    private fun buildReport(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        window: Int,
        selectedNumber: Int,
        threshold: Int,
        matchMode: String,
        endIndex: Int?,
        condition: NativeQuickIndicatorCondition?,
        relationNumber: Int?,
        search: SearchHits? = null,
        kl8NumberHistory: Kl8NumberHistory? = null,
    ): NativeKlineReport {
        require(window > 0) { "kline window must be positive" }
        // An unknown zone key fails here, before any rows are sorted or evaluated.
        val baseZone = NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("unknown kline zone: $game/$zoneKey")
        val selectedCondition = condition?.let(NativeQuickIndicatorData::validate)
            ?: NativeQuickIndicatorData.defaultCondition(game, zoneKey, selectedNumber, threshold, matchMode)
        // The effective draw count can be overridden by a positive search width or by a digit-rule
        // condition's star value. In calculateBars this limits how many values a bar carries when
        // the row has no stored zone list.
        val zone = when {
            search != null && search.width > 0 -> baseZone.copy(drawCount = search.width)
            selectedCondition.kind == "digit-rule" -> baseZone.copy(drawCount = selectedCondition.star)
            else -> baseZone
        }
        // A caller-supplied condition must belong to the same game and zone as the chart, or the
        // report is rejected.
        require(selectedCondition.game == game && selectedCondition.zoneKey == zoneKey) {
            "kline condition does not match chart: ${selectedCondition.game}/${selectedCondition.zoneKey} != $game/$zoneKey"
        }
        val ordered = kl8NumberHistory?.orderedRows
            ?: rows.sortedWith { left, right -> comparePeriods(left.period, right.period) }
        // With a relation number, probabilities, hit matching, threshold and mode all come from a
        // default condition for that number rather than from the selected condition. Rows are
        // still evaluated with the selected condition through NativeKlineRelationData.
        val searchCondition = relationNumber?.let {
            NativeQuickIndicatorData.defaultCondition(game, zoneKey, it)
        } ?: selectedCondition
        // Evaluation source in priority order: the search hit set, then the cached kl8 masks, then
        // plain condition evaluation, then relation evaluation.
        val evaluations = when {
            search != null -> ordered.map { row ->
                NativeQuickRowEvaluation(row, if (row.period in search.periods) 1 else 0)
            }
            kl8NumberHistory != null ->
                kl8NumberHistory.evaluate(selectedCondition.selectedNumbers)
            relationNumber == null ->
                NativeQuickIndicatorData.evaluateRows(ordered, selectedCondition)
            else -> NativeKlineRelationData.evaluate(ordered, selectedCondition, relationNumber)
        }
        // A null endIndex means the last row. Values are clamped to -1..lastIndex, so -1 or an
        // empty row list leaves the prefix empty and the report has no bars.
        val target = endIndex?.coerceIn(-1, ordered.lastIndex) ?: ordered.lastIndex
        val evaluationPrefix = if (target < 0) emptyList() else evaluations.take(target + 1)
        // Each pair keeps its index in the sorted row list; that index becomes the bar's
        // sourceIndex and stays the same however the bars are later re-windowed.
        val included = evaluationPrefix.mapIndexedNotNull { index, evaluation ->
            if (evaluation.include) index to evaluation else null
        }
        val visible = included.takeLast(window)
        // sourceIndex falls back to 0 when nothing is visible.
        val first = visible.firstOrNull()?.first ?: 0
        val probabilityInput = if (search == null) {
            NativeQuickIndicatorData.probabilityBuckets(searchCondition)
        } else {
            // A search has exactly two buckets. For example, probability 0.2 gives a miss bucket
            // with count 0 and probability 0.8, and a hit bucket with count 1 and probability 0.2.
            listOf(
                NativeQuickProbabilityBucket(0, 1.0 - search.probability, false),
                NativeQuickProbabilityBucket(1, search.probability, true),
            )
        }
        val probabilities = probabilityEntries(probabilityInput)
        val bars = calculateBars(search, zone, searchCondition, probabilities, visible)
        // The extended set is computed from zero and then shifted by the start of the bar where
        // the visible window begins, so its last bars line up with bars. For example, with window
        // 100 and 250 included rows, the set holds 250 bars, and the start of bar 150 is
        // subtracted from every bar.
        val chartContext = included.takeLast(window + INDICATOR_LOOKBACK)
        val contextBars = calculateBars(search, zone, searchCondition, probabilities, chartContext)
        val contextOffset = contextBars.getOrNull(contextBars.size - visible.size)?.start ?: 0.0
        val shiftedBars = contextBars.map { bar ->
            bar.copy(start = bar.start - contextOffset, end = bar.end - contextOffset)
        }
        // historyBars covers every included row up to the target; window and windowEndingAt slice
        // this list later.
        val fullWindowBars = calculateBars(search, zone, searchCondition, probabilities, included)
        return NativeKlineReport(
            game = game,
            zone = zone,
            window = bars.size,
            selectedNumber = when (selectedCondition.kind) {
                "digit-rule",
                "digit-drop",
                "digit-push",
                -> selectedNumber
                else -> selectedCondition.primaryNumber
            },
            threshold = searchCondition.threshold,
            matchMode = searchCondition.matchMode,
            bars = bars,
            sourceStartIndex = first,
            sourceEndIndex = target,
            sourceSize = ordered.size,
            indicatorBars = shiftedBars,
            hitProbability = probabilities.filter { it.isHit }.sumOf { it.exactProbability },
            historyBars = fullWindowBars,
            conditionLabel = (search?.label ?: selectedCondition.label) +
                if (relationNumber == null) "" else " → 下一期${relationNumber.toString().padStart(if (game in setOf("fc3d", "pl3", "pl5")) 1 else 2, '0')}",
            conditionKind = selectedCondition.kind,
        )
    }
    /**
     * Each bar starts where the previous one ended, beginning at 0.0. A hit adds its magnitude and
     * a miss subtracts it, so end is the running net score of the given rows.
     */
    private fun calculateBars(
        search: SearchHits?,
        zone: NativeOmissionZone,
        condition: NativeQuickIndicatorCondition,
        probabilities: List<ProbabilityEntry>,
        visible: List<Pair<Int, NativeQuickRowEvaluation>>,
    ): List<NativeKlineBar> {
        val bars = mutableListOf<NativeKlineBar>()
        var cumulative = 0.0
        visible.forEach { (index, evaluation) ->
            val row = evaluation.row
            // Search bars carry the first width values of the row, or all values when the width is
            // not positive. Other bars carry the row's stored zone list, or a slice taken from the
            // zone offset.
            val values = if (search != null) {
                if (search.width > 0) row.values.take(search.width) else row.values
            } else {
                row.zones[zone.key] ?: row.values.drop(zone.offset).take(zone.drawCount)
            }
            val count = evaluation.rawHitCount
            val isHit = NativeQuickIndicatorData.matches(count, condition)
            // Lookup needs both the hit count and the hit flag to match a bucket. With no matching
            // bucket the bar gets magnitude 0 and a null probability, so it does not move the
            // total.
            val entry = probabilities.firstOrNull { it.hitCount == count && it.isHit == isHit }
            // A search probability of exactly 1.0 gives -log10(1) = 0 as the hit magnitude, so
            // fullHitMagnitude is used instead to give such hit bars height.
            val magnitude = if (
                isHit && search?.probability == 1.0 && search.fullHitMagnitude != null
            ) {
                search.fullHitMagnitude
            } else if (isHit) {
                entry?.hitMagnitude ?: 0.0
            } else entry?.missMagnitude ?: 0.0
            val rawProbability = entry?.exactProbability
            val start = cumulative
            cumulative += if (isHit) magnitude else -magnitude
            bars += NativeKlineBar(
                row.period,
                count,
                isHit,
                magnitude,
                rawProbability,
                start,
                cumulative,
                values,
                index,
                evaluation.hasSignal,
                evaluation.hasDisappearing,
            )
        }
        return bars
    }

    /**
     * Re-slices the stored history to the last window bars, without evaluating rows again.
     * endIndex and historyBars are left unchanged, and the extended set is rebased the same way
     * buildReport does it.
     */
    fun window(report: NativeKlineReport, window: Int): NativeKlineReport {
        require(window > 0) { "kline window must be positive" }
        val bars = report.historyBars.takeLast(window)
        val replayed = replayWindow(bars)
        val overlapBars = replayWindow(report.historyBars.takeLast(window + INDICATOR_LOOKBACK))
        val overlapStart = overlapBars.getOrNull(overlapBars.size - replayed.size)?.start ?: 0.0
        val shifted = overlapBars.map { bar ->
            bar.copy(start = bar.start - overlapStart, end = bar.end - overlapStart)
        }
        return report.copy(
            window = replayed.size,
            bars = replayed,
            sourceStartIndex = bars.firstOrNull()?.sourceIndex ?: 0,
            indicatorBars = shifted,
        )
    }

    /**
     * Recomputes start and end from zero while keeping each bar's magnitude and hit flag, so any
     * contiguous slice can be turned back into its own series.
     */
    private fun replayWindow(bars: List<NativeKlineBar>): List<NativeKlineBar> {
        val replayed = mutableListOf<NativeKlineBar>()
        var cumulative = 0.0
        bars.forEach { bar ->
            val start = cumulative
            cumulative += if (bar.isHit) bar.magnitude else -bar.magnitude
            replayed += bar.copy(start = start, end = cumulative)
        }
        return replayed
    }

    /**
     * Ends the window at the last bar whose source index is at or before [endIndex],
     * then takes up to [window] bars ending there.
     */
    fun windowEndingAt(
        report: NativeKlineReport,
        endIndex: Int,
        window: Int,
    ): NativeKlineReport {
        // The binary search assumes historyBars are in ascending sourceIndex order. buildReport
        // keeps that order because it adds included rows by rising index.
        require(window > 0) { "kline window must be positive" }
        val historical = report.historyBars
        if (historical.isEmpty()) {
            return report.copy(window = 0, bars = emptyList(), sourceStartIndex = 0, sourceEndIndex = endIndex.coerceAtLeast(0), indicatorBars = emptyList(), historyBars = emptyList())
        }
        // Binary search for the last bar at or before endIndex.
        var end = -1
        var low = 0
        var high = historical.lastIndex
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (historical[mid].sourceIndex <= endIndex) {
                end = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        // Every bar lies after endIndex, so the result is empty.
        if (end < 0) {
            return report.copy(window = 0, bars = emptyList(), sourceStartIndex = 0, sourceEndIndex = endIndex.coerceAtLeast(0), indicatorBars = emptyList(), historyBars = emptyList())
        }
        // For example, with end at 150 and window 100, bars 51 through 150 are visible, and the
        // extended set starts at bar 0 because 150 - 299 + 1 is clamped to 0.
        val visible = historical.subList((end - window + 1).coerceAtLeast(0), end + 1)
        val replayed = replayWindowEndingAt(visible)
        val overlapStart = (end - (window + INDICATOR_LOOKBACK) + 1).coerceAtLeast(0)
        val overlapBars = replayWindowEndingAt(historical.subList(overlapStart, end + 1))
        val shiftedStart = overlapBars.getOrNull(overlapBars.size - replayed.size)?.start ?: 0.0
        val shifted = overlapBars.map { it.copy(start = it.start - shiftedStart, end = it.end - shiftedStart) }
        // first() cannot fail here because end is at least 0, so the visible slice has at least
        // one bar. historyBars is cut at end, so a later call only sees bars up to this point.
        return report.copy(window = replayed.size, bars = replayed, sourceStartIndex = replayed.first().sourceIndex, sourceEndIndex = endIndex.coerceAtLeast(0), indicatorBars = shifted, historyBars = historical.subList(0, end + 1))
    }

    private fun replayWindowEndingAt(bars: List<NativeKlineBar>): List<NativeKlineBar> {
        var cumulative = 0.0
        return bars.map { bar ->
            val start = cumulative
            cumulative += if (bar.isHit) bar.magnitude else -bar.magnitude
            bar.copy(start = start, end = cumulative)
        }
    }

    /**
     * Keeps a running sum, adding the new value and dropping the one that leaves the window. For
     * example, period 3 over [1, 2, 3, 4] gives [null, null, 2.0, 3.0]. A period below 1 is
     * treated as 1.
     */
    fun movingAverage(values: List<Double>, period: Int): List<Double?> = values.let { source ->
        val length = period.coerceAtLeast(1)
        val result = MutableList<Double?>(source.size) { null }
        var sum = 0.0
        source.forEachIndexed { index, value ->
            sum += value
            if (index >= length) sum -= source[index - length]
            if (index >= length - 1) result[index] = sum / length
        }
        result
    }

    /**
     * Starts with the simple average of the first length values, then applies alpha =
     * 2/(length+1); period 3 gives alpha 0.5. If there are fewer values than the period, every
     * entry stays null.
     */
    fun exponentialMovingAverage(values: List<Double>, period: Int): List<Double?> = values.let { source ->
        val length = period.coerceAtLeast(1)
        val result = MutableList<Double?>(source.size) { null }
        if (source.size < length) return@let result
        var ema = source.take(length).average()
        result[length - 1] = ema
        val alpha = 2.0 / (length + 1)
        for (index in length until source.size) {
            ema = source[index] * alpha + ema * (1 - alpha)
            result[index] = ema
        }
        result
    }

    /**
     * Each point uses the population standard deviation of its trailing window, dividing by the
     * window size, and places the bands two deviations above and below the mean. The first
     * length-1 points are null.
     */
    fun bollinger(values: List<Double>, period: Int): List<NativeKlineBand?> {
        val length = period.coerceAtLeast(1)
        return values.indices.map { index ->
            if (index < length - 1) return@map null
            val window = values.subList(index - length + 1, index + 1)
            val middle = window.average()
            val deviation = sqrt(window.sumOf { (it - middle) * (it - middle) } / window.size)
            NativeKlineBand(middle + deviation * 2, middle, middle - deviation * 2)
        }
    }
    /**
     * Numbers are read from the row's "main" zone, or else its first 20 values. Text that does not
     * parse as an integer is skipped, and a number outside 1..80 sets no bit.
     */
    class Kl8NumberHistory(val source: List<NativeDrawRow>) {
        val orderedRows = source.sortedWith { left, right -> comparePeriods(left.period, right.period) }
        private val lower = LongArray(orderedRows.size)
        private val upper = LongArray(orderedRows.size)

        init {
            orderedRows.forEachIndexed { index, row ->
                val numbers = row.zones["main"] ?: row.values.take(20)
                val (lowerMask, upperMask) = numberMask(numbers.mapNotNull { it.toIntOrNull() })
                lower[index] = lowerMask
                upper[index] = upperMask
            }
        }

        /**
         * Each row's score is the number of selected numbers it contains, found by popcount on the
         * ANDed masks. For example, a row holding 3 and 70 scored against {3, 5, 70} gives 1 lower
         * bit plus 1 upper bit, so 2. Duplicate numbers set the same bit only once.
         */
        fun evaluate(selectedNumbers: Set<Int>): List<NativeQuickRowEvaluation> {
            val (lowerMask, upperMask) = numberMask(selectedNumbers)
            return orderedRows.mapIndexed { index, row ->
                NativeQuickRowEvaluation(row, java.lang.Long.bitCount(lower[index] and lowerMask) + java.lang.Long.bitCount(upper[index] and upperMask))
            }
        }

        // Numbers 1..64 go into the lower mask, 65..80 into the upper mask.
        private fun numberMask(numbers: Iterable<Int>): Pair<Long, Long> {
            var lowerMask = 0L
            var upperMask = 0L
            numbers.forEach {
                when (it) {
                    in 1..64 -> lowerMask = lowerMask or (1L shl (it - 1))
                    in 65..80 -> upperMask = upperMask or (1L shl (it - 65))
                }
            }
            return lowerMask to upperMask
        }
    }


    private data class SearchHits(
        val label: String,
        val width: Int,
        val periods: Set<String>,
        val probability: Double,
        val fullHitMagnitude: Double?,
    )

    /**
     * hitMagnitude and missMagnitude are mutable because probabilityEntries fills them in after
     * all entries exist, once the miss scale is known.
     */
    private data class ProbabilityEntry(
        val hitCount: Int,
        val exactProbability: Double,
        val isHit: Boolean,
        var hitMagnitude: Double = 0.0,
        var missMagnitude: Double = 0.0,
    )

    // Magnitudes are -log10 of the probability; miss magnitudes are scaled so the
    // expected miss movement equals the expected hit movement.
    private fun probabilityEntries(
        buckets: List<NativeQuickProbabilityBucket>,
    ): List<ProbabilityEntry> = buckets
        .map {
            ProbabilityEntry(
                hitCount = it.hitCount,
                exactProbability = it.exactProbability,
                isHit = it.isHit,
            )
        }
        .also { entries ->
            fun magnitude(probability: Double): Double {
                // A bucket with zero probability gets magnitude 0.
                return if (probability > 0) -ln(probability) / ln(10.0) else 0.0
            }

            var missProbabilityTotal = 0.0
            var missWeightedMagnitude = 0.0
            for (entry in entries) {
                val hitProbability = entry.exactProbability
                val hitMagnitude = magnitude(entry.exactProbability)
                if (entry.isHit) {
                    entry.hitMagnitude = hitMagnitude
                    // Despite its name, this variable sums probability times magnitude over the
                    // hit buckets; missProbabilityTotal sums the same product over the miss
                    // buckets.
                    missWeightedMagnitude += hitProbability * hitMagnitude
                } else {
                    missProbabilityTotal += hitProbability * hitMagnitude
                }
            }
            // If no miss bucket has positive weight, every miss magnitude becomes 0.
            val missScale = if (missProbabilityTotal > 0.0) {
                missWeightedMagnitude / missProbabilityTotal
            } else {
                0.0
            }
            for (entry in entries) {
                if (!entry.isHit) {
                    entry.missMagnitude = magnitude(entry.exactProbability) * missScale
                }
            }
        }

    /**
     * Default selected number: 1 for ssq and dlt, 2 for every other game.
     */
    private fun defaultNumber(game: String): Int = if (game == "ssq" || game == "dlt") 1 else 2

    /**
     * When both periods are all digits, they are compared by length after stripping leading zeros,
     * then digit by digit. This puts "999" before "1000" and makes "007" equal "7". Any other pair
     * falls back to plain string order.
     */
    private fun comparePeriods(left: String, right: String): Int {
        val leftDigits = left.trimStart('0').ifBlank { "0" }
        val rightDigits = right.trimStart('0').ifBlank { "0" }
        if (left.all(Char::isDigit) && right.all(Char::isDigit)) {
            return if (leftDigits.length != rightDigits.length) leftDigits.length.compareTo(rightDigits.length) else leftDigits.compareTo(rightDigits)
        }
        return left.compareTo(right)
    }
}
