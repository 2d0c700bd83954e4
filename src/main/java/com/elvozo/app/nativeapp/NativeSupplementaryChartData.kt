/*
 * Builds three digit-chart reports (position, span and push) from draw rows of the three- and
 * five-digit games. Each report first resolves a column width with actualWidth. normalizeDigitRows
 * then sorts rows by period and drops those without that many single digits, and
 * normalizePositions chooses the columns to read. Span and push walk the rows oldest first, so
 * running state such as the per-distance omission counters or the look-back windows depends on
 * that order. Results are cut to the most recent rows only after the whole history is processed.
 */
package com.elvozo.app.nativeapp

import kotlin.math.abs

internal object NativeSupplementaryChartData {
    /**
     * Any other game code throws IllegalArgumentException, and every report reaches this through
     * actualWidth, so non-digit games are rejected before any row is read.
     */
    fun widthForGame(game: String): Int = when (game) {
        "pl3", "fc3d" -> 3
        "pl5" -> 5
        else -> throw IllegalArgumentException("定位/跨度/胆推动仅支持数字彩：$game")
    }

    fun positionReport(
        rows: List<NativeDrawRow>,
        game: String,
        window: Int,
        requestedWidth: Int? = null,
    ): NativePositionChartReport {
        // The width here serves only validation and the returned header. The rows come from
        // NativeTrendData.report with the same requestedWidth and a window of at least 1.
        val width = actualWidth(game, requestedWidth)
        val report = NativeTrendData.report(rows, game, "main", window.coerceAtLeast(1), requestedWidth)
        return NativePositionChartReport(game, width, report.rows)
    }

    fun spanReport(
        rows: List<NativeDrawRow>,
        game: String,
        positions: List<Int> = listOf(0, 1),
        window: Int = 28,
        requestedWidth: Int? = null,
    ): NativeSpanReport {
        val width = actualWidth(game, requestedWidth)
        // Span always reads exactly two positions. For example, [4, 1, 1] with width 3 becomes [1]
        // after dedup and range filtering, which is too few, so it falls back to [0, 1].
        val activePositions = normalizePositions(positions, width, 2)
        val digitRows = normalizeDigitRows(rows, width)
        // scoredStart is the first row counted in the totals, with window clamped into 1..size.
        // With 40 rows and window 28 it is 12; with no rows it is 0.
        val scoredStart = (digitRows.size - window.coerceIn(1, digitRows.size.coerceAtLeast(1))).coerceAtLeast(0)
        // omission[d] counts rows since span d last occurred. It is updated on every row, even
        // before scoredStart, so scored rows carry omissions from the full history.
        val omission = IntArray(10)
        var doubleCount = 0
        var singleCount = 0
        var noAdjacentCount = 0
        val scored = digitRows.mapIndexed { index, row ->
            val activeDigits = activePositions.map { row.values[it] }
            // Example: active digits 7 and 2 give span 5, which is odd, so the folding label is
            // 单跨.
            val span = activeDigits.maxOrNull()!! - activeDigits.minOrNull()!!
            val folding = if (span % 2 == 0) "双跨" else "单跨"
            val distances = (0..9).map { distance ->
                val marked = distance == span
                omission[distance] = if (marked) 0 else omission[distance] + 1
                NativeSupplementaryCell(marked, omission[distance])
            }
            // True when the active digits are distinct and form one consecutive run.
            val noAdjacent = activeDigits.distinct().size == activeDigits.size &&
                activeDigits.sorted().zipWithNext().all { (left, right) -> right - left == 1 }
            // Only rows from scoredStart on feed the folding and run counters, which matches the
            // filter applied after mapping.
            if (index >= scoredStart) {
                if (folding == "双跨") doubleCount++ else singleCount++
                if (noAdjacent) noAdjacentCount++
            }
            // The folding cells and the run cell hold omission 0 when their label matched and 1
            // otherwise, not a running count.
            NativeSpanPoint(
                row.period,
                row.date,
                row.values,
                activePositions,
                activeDigits,
                span,
                folding,
                noAdjacent,
                distances,
                mapOf(
                    "双跨" to NativeSupplementaryCell(folding == "双跨", if (folding != "双跨") 1 else 0),
                    "单跨" to NativeSupplementaryCell(folding == "单跨", if (folding != "单跨") 1 else 0),
                ),
                NativeSupplementaryCell(noAdjacent, if (noAdjacent) 0 else 1),
            )
        }.filterIndexed { index, _ -> index >= scoredStart }
        // frequency[d] is the number of scored rows whose span equals d, so its entries sum to the
        // scored row count.
        val frequency = (0..9).map { distance -> scored.count { it.span == distance } }
        return NativeSpanReport(
            game,
            width,
            activePositions,
            scored,
            frequency,
            doubleCount,
            singleCount,
            noAdjacentCount,
        )
    }

    fun pushReport(
        rows: List<NativeDrawRow>,
        game: String,
        positions: List<Int> = (0 until widthForGame(game).coerceAtMost(3)).toList(),
        mode: String = "3",
        targetDigit: Int = 2,
        window: Int = 28,
        requestedWidth: Int? = null,
    ): NativePushReport {
        val width = actualWidth(game, requestedWidth)
        // Push reads up to three positions. Too few valid requested columns fall back to the first
        // min(width, 3) columns.
        val activePositions = normalizePositions(positions, width, width.coerceAtMost(3))
        val digitRows = normalizeDigitRows(rows, width)
        val points = digitRows.mapIndexed { index, row ->
            val digits = activePositions.map { row.values[it] }
            // The basis window is cut from rows strictly before index, so each draw is judged only
            // against earlier draws.
            val basis = resolvePushWindow(digitRows, index, activePositions, mode)
            // Numeric modes need at least that many earlier rows; for example, mode "3" needs
            // three. Other modes need two.
            val minimumReady = index >= fixedMinimum(mode)
            val hasSignal = minimumReady && basis != null
            val pushWindow = basis?.rows.orEmpty()
            val windowDigits = pushWindow.flatMap { baseRow -> activePositions.map { baseRow.values[it] } }
            // counts[d] tallies every occurrence of digit d across the window's active columns,
            // repeats included. coveredDigits are the nonzero entries.
            val counts = IntArray(10).also { values -> windowDigits.forEach { values[it] += 1 } }
            val coveredDigits = (0..9).filter { counts[it] > 0 }
            val uniqueLeftDigits = pushDisappearingDigits(pushWindow, activePositions)
            // The two flags after hasSignal mark the target digit as left over from the window's
            // oldest row, and then as also appearing in this draw.
            NativePushPoint(
                row.period,
                row.date,
                row.values,
                digits,
                minimumReady,
                hasSignal,
                hasSignal && targetDigit in uniqueLeftDigits,
                hasSignal && targetDigit in uniqueLeftDigits && targetDigit in digits,
                basis?.size ?: 0,
                pushWindow.map { it.period },
                coveredDigits,
                counts.toList(),
                coveredDigits.size,
                uniqueLeftDigits,
                targetMetrics(digits, targetDigit.coerceIn(0, 9)),
            )
        }
        // Passing size as the index builds the window from the newest rows, which gives the basis
        // for the period after the last draw.
        val latestBasis = resolvePushWindow(digitRows, digitRows.size, activePositions, mode)
        val bestWindowDigits = latestBasis?.rows.orEmpty()
            .flatMap { row -> activePositions.map { row.values[it] } }
            .distinct()
            .sorted()
        // Only the last window points are kept, clamped into 1..points.size, and the signal and
        // pushed totals count just these.
        val visible = points.takeLast(window.coerceIn(1, points.size.coerceAtLeast(1)))
        return NativePushReport(
            game,
            width,
            activePositions,
            mode,
            targetDigit.coerceIn(0, 9),
            visible,
            latestBasis?.size ?: 0,
            bestWindowDigits,
            latestBasis?.let { pushDisappearingDigits(it.rows, activePositions) }.orEmpty(),
            visible.count { it.hasSignal },
            visible.count { it.pushed },
        )
    }

    private data class DigitRow(val period: String, val date: String, val values: List<Int>)
    /**
     * values flattens the active columns of every window row, and differentCount is recomputed on
     * each access.
     */
    private data class Window(val size: Int, val rows: List<DigitRow>, val positions: List<Int>) {
        val values: List<Int> get() = rows.flatMap { row -> positions.map { row.values[it] } }
        val differentCount: Int get() = values.distinct().size
    }

    private fun resolvePushWindow(
        rows: List<DigitRow>,
        index: Int,
        positions: List<Int>,
        mode: String,
    ): Window? {
        // Numeric modes take exactly the size rows just before index. A size outside 2..5, or
        // fewer earlier rows than size, gives no window.
        mode.toIntOrNull()?.let { size ->
            if (size !in 2..5 || index < size) return null
            return Window(size, rows.subList(index - size, index), positions)
        }
        if (mode == "unique6" || mode == "unique7") {
            val target = if (mode == "unique6") 6 else 7
            // The smallest size from 2 to min(5, index) covering exactly 6 or 7 distinct digits
            // wins. Below index 2 the range is empty and the result is null.
            return (2..5.coerceAtMost(index)).mapNotNull { size ->
                Window(size, rows.subList(index - size, index), positions)
                    .takeIf { it.differentCount == target }
            }.firstOrNull()
        }
        if (mode == "adaptive") {
            val required = setOf(5, 8)
            // Grow the window until it covers 5 or 8 different digits; give up once it exceeds 8.
            for (size in 2..index) {
                val window = Window(size, rows.subList(index - size, index), positions)
                if (window.differentCount in required) return window
                if (window.differentCount > 8) return null
            }
        }
        return null
    }

    /**
     * Non-numeric modes and numbers outside 2..5 both require two earlier rows.
     */
    private fun fixedMinimum(mode: String): Int = mode.toIntOrNull()?.takeIf { it in 2..5 } ?: 2

    // Digits of the oldest window row that do not reappear in the later window rows.
    private fun pushDisappearingDigits(windowRows: List<DigitRow>, positions: List<Int>): List<Int> {
        if (windowRows.isEmpty()) return emptyList()
        // Example: window rows 123, 256, 378 on all three positions give opening {1,2,3} and
        // remaining {2,3,5,6,7,8}, so the result is [1].
        val opening = positions.map { windowRows.first().values[it] }.toSet()
        val remaining = windowRows.drop(1).flatMap { row -> positions.map { row.values[it] } }.toSet()
        return opening.filterNot(remaining::contains).sorted()
    }

    private fun targetMetrics(values: List<Int>, target: Int): NativePushMetrics {
        if (values.isEmpty()) {
            return NativePushMetrics(
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                "",
                "group6",
                0,
                0,
                0,
                0,
                List(10) { emptyList<String>() },
            )
        }
        val maxValue = values.maxOrNull()!!
        val minValue = values.minOrNull()!!
        val originalUnique = values.distinct().size == values.size
        val targetCount = values.count { it == target }
        val spans = MutableList(10) { mutableListOf<String>() }
        values.forEach { value ->
            if (value == target && targetCount < 2) return@forEach
            val distance = abs(target - value)
            val code = "$target$value"
            if (code !in spans[distance]) spans[distance].add(code)
        }
        return NativePushMetrics(
            values.map { it == target },
            values.map { it == target && it == maxValue },
            values.map { it == target && it != maxValue && it != minValue },
            values.map { it == target && it == minValue },
            if (originalUnique) {
                // The shape string is built only for distinct digits; for example, [7,2,4] gives
                // 大小中.
                values.joinToString("") { digit -> if (digit == maxValue) "大" else if (digit == minValue) "小" else "中" }
            } else {
                ""
            },
            if (originalUnique) "group6" else "group3",
            values.count { it % 2 == 1 },
            values.count { it < 5 },
            values.sum(),
            values.sum() % 10,
            spans.map { it.toList() },
        )
    }

    private fun actualWidth(game: String, requested: Int?): Int {
        val naturalWidth = widthForGame(game)
        val actual = requested ?: return naturalWidth
        // A requested width is accepted only as 3 for pl3 and fc3d, or as 4 or 5 for pl5.
        // Otherwise require throws IllegalArgumentException.
        val matches = if (game == "pl5") actual in 4..5 else actual == 3
        require(matches) { "个人附图位数与彩种不一致" }
        return actual
    }

    private fun normalizePositions(positions: List<Int>, width: Int, minimum: Int): List<Int> {
        val active = positions.distinct().filter { it in 0 until width }.sorted()
        // With enough valid positions, the lowest minimum of them are kept; for example, [2, 0, 1]
        // with minimum 2 gives [0, 1].
        return if (active.size >= minimum) active.take(minimum) else (0 until minimum.coerceAtMost(width)).toList()
    }

    /**
     * A row is kept only if its first width values all parse as integers 0 to 9. Rows with a
     * missing or non-digit value are dropped entirely.
     */
    private fun normalizeDigitRows(rows: List<NativeDrawRow>, width: Int): List<DigitRow> = rows
        .sortedWith { left, right -> comparePeriods(left.period, right.period) }
        .mapNotNull { row ->
            row.values.take(width)
                .mapNotNull { it.toIntOrNull() }
                .takeIf { it.size == width && it.all { digit -> digit in 0..9 } }
                ?.let { DigitRow(row.period, row.date, it) }
        }

    // All-digit periods compare numerically (ignoring leading zeros); anything else compares as text.
    private fun comparePeriods(left: String, right: String): Int {
        val leftNumber = left.trimStart('0').ifBlank { "0" }
        val rightNumber = right.trimStart('0').ifBlank { "0" }
        if (left.all(Char::isDigit) && right.all(Char::isDigit)) {
            // For example, "0099" against "100" trims to lengths 2 and 3, so 0099 sorts first.
            // Equal lengths compare as text, which matches numeric order for digits.
            if (leftNumber.length != rightNumber.length) return leftNumber.length.compareTo(rightNumber.length)
            return leftNumber.compareTo(rightNumber)
        }
        // If either period has a non-digit, the untrimmed strings are compared, so leading zeros
        // count here.
        return left.compareTo(right)
    }
}
