/*
 * Parses typed search conditions for a draw-history chart, finds the rows that follow each
 * historical match, and rebuilds a report from those rows. slots turns text into an ordered window
 * of numbers with null gaps. analyze matches that window, or a hit/miss pattern, against rows up
 * to a cutoff and returns matched indices with an optional follow-on probability. apply must come
 * after analyze, since it reads only that result's indices and probability to recompute magnitudes
 * and running totals.
 */
package com.elvozo.app.nativeapp

import kotlin.math.ln

internal object NativeChartSearchData {
    val entries = listOf(
        "multi" to "多期搜索",
        "current" to "单期搜索",
        "recent" to "最近N期搜索",
        "graphic" to "规律图形"
    )

    /**
     * Returns one entry per period of the search window: a number that period must contain, or
     * null for a gap. Each hyphen closes a segment and adds one null, so with a zone whose maximum
     * is 9 or less "12-3" gives [1, 2, null, 3].
     */
    fun slots(text: String, zone: NativeOmissionZone): List<Int?> {
        // Full-width and dash variants are folded into comma and hyphen first, so the checks below
        // only see ASCII separators.
        val normalized = text.trim().replace(Regex("[，、；;]"), ",").replace(Regex("[－—–−]"), "-")
        require(normalized.isNotEmpty()) { "请输入搜索条件" }
        require(!normalized.contains(Regex("[^\\d\\s,/-]"))) { "只能输入号码、空格、逗号和减号" }
        val out = mutableListOf<Int?>()
        val segments = normalized.split('-')
        segments.forEachIndexed { index, segment ->
            val trimmed = segment.trim()
            val rawParts = when {
                trimmed.isEmpty() -> emptyList()
                trimmed.contains(Regex("[\\s,/]")) -> trimmed.split(Regex("[\\s,/]+")).filter { it.isNotBlank() }
                zone.maximum <= 9 -> trimmed.map { it.toString() }
                else -> listOf(trimmed)
            }
            // Single-digit zones split every part into characters again, so "12 3" also yields 1,
            // 2, 3; wider zones keep "12" as twelve.
            rawParts.flatMap { if (zone.maximum <= 9) it.map { char -> char.toString() } else listOf(it) }.forEach { part ->
                val value = part.toIntOrNull()
                require(value != null && value in zone.minimum..zone.maximum) { "号码超出当前分区范围：$part" }
                out += value
            }
            // Empty segments add no number but still add their gap, so "1--2" gives [1, null,
            // null, 2].
            if (index < segments.lastIndex) out += null
        }
        require(out.any { it != null }) { "至少输入一个条件号码" }
        require(out.count { it != null } <= 10 && out.size <= 20) { "最多10个条件号码、20期跨度" }
        return out
    }

    fun analyze(rows: List<NativeDrawRow>, base: NativeKlineReport, query: NativeChartSearchQuery): NativeChartSearchResult {
        // A cutoff of -1 leaves an empty view, where multi and current find nothing; larger values
        // are capped at the last row.
        val cutoff = query.cutoff.coerceIn(-1, rows.lastIndex)
        val view = rows.take(cutoff + 1)
        var extra = ""
        var probability: Double? = null
        val indices = when (query.mode) {
            "multi" -> {
                val slots = slots(query.input, base.zone)
                // The window is the slots.size rows just before each candidate index, which is
                // what gets reported; four slots at index 10 check rows 6, 7 and 9, leaving the
                // gap's row 8 unchecked.
                val positions = slots.indices.filter { slots[it] != null }
                val required = slots.filterNotNull()
                (slots.size until view.size).filter { analyzeMatch(required, positions, view, slots, base, it) }
            }
            "current" -> {
                require(!query.input.contains(Regex("[-－—–−]"))) { "单期搜索不使用减号空档" }
                val numbers = slots(query.input, base.zone).filterNotNull().let {
                    // Only these games keep repeats, so "11" needs two 1s in the previous row;
                    // other games drop duplicates.
                    if (base.game in setOf("fc3d", "pl3", "pl5")) it else it.distinct()
                }
                // A row matches when the row before it holds each number at least as many times as
                // required.
                val required = numbers.groupingBy { it }.eachCount()
                (1 until view.size).filter { index ->
                    val previous = analyzeNumbers(base, view[index - 1]).groupingBy { it }.eachCount()
                    required.all { (number, count) -> (previous[number] ?: 0) >= count }
                }
            }
            "recent" -> {
                val length = query.input.toIntOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("请输入大于0的统计期数")
                val history = base.historyBars.filter { it.sourceIndex <= cutoff }
                require(history.size >= length) { "历史数据不足${length}期" }
                val pattern = history.takeLast(length).map { it.isHit }
                // The range stops before history.size, so the latest window, which has no
                // following bar, never counts as a match.
                val matches = (length until history.size).filter { index -> pattern.indices.all { history[index - length + it].isHit == pattern[it] } }
                val hitCount = matches.count { history[it].isHit }
                // Share of matches whose following bar hit, e.g. 3 hits in 4 matches gives 0.75;
                // null when nothing matched.
                probability = matches.takeIf { it.isNotEmpty() }?.let { hitCount.toDouble() / it.size }
                val followText = "后续开${hitCount}次/挂${matches.size - hitCount}次" + (probability?.let { " · 开${String.format("%.2f", it * 100)}%" } ?: " · 暂无历史样本")
                extra = " · ${pattern.joinToString("") { if (it) "开" else "挂" }} · $followText"
                matches.map { history[it].sourceIndex }
            }
            else -> throw IllegalArgumentException("未知搜索类型")
        }
        val title = "${entries.first { it.first == query.mode }.second} · ${query.input} · 历史匹配${indices.size}次$extra"
        return NativeChartSearchResult(query, indices, probability, title)
    }

    /**
     * Prefers the zone's own list, else slices the flat values by offset and draw count;
     * non-integer entries are dropped.
     */
    private fun analyzeNumbers(report: NativeKlineReport, row: NativeDrawRow): List<Int> = (row.zones[report.zone.key]
        ?: row.values.drop(report.zone.offset).take(report.zone.drawCount)).mapNotNull { it.toIntOrNull() }

    /**
     * Slots may take the required numbers in any order, so input 1-2 also matches rows holding 2
     * then 1.
     */
    private fun analyzeMatch(required: List<Int>, positions: List<Int>, view: List<NativeDrawRow>, slots: List<Int?>, report: NativeKlineReport, index: Int): Boolean {
        // Backtracking: each condition position must take a distinct remaining number drawn in its row.
        fun assign(positions: List<Int>, view: List<NativeDrawRow>, index: Int, slots: List<Int?>, available: MutableList<Int>, requiredIndex: Int): Boolean {
            if (requiredIndex == positions.size) return true
            // Slot k of the window ending before index sits at row index - slots.size + k.
            val offset = index - slots.size + positions[requiredIndex]
            val candidates = analyzeNumbers(report, view[offset]).toSet()
            // Equal numbers are tried once per slot, since a second copy would repeat the same
            // search.
            val triedForKey = mutableSetOf<Int>()
            val size = available.size
            for (itemIndex in 0 until size) {
                val number = available[itemIndex]
                if (triedForKey.add(number) && candidates.contains(number)) {
                    // Removing and reinserting at the same place leaves the list, and this loop's
                    // indices, unchanged after each attempt.
                    available.removeAt(itemIndex)
                    if (assign(positions, view, index, slots, available, requiredIndex + 1)) return true
                    available.add(itemIndex, number)
                }
            }
            return false
        }
        val available = required.toMutableList()
        return assign(positions, view, index, slots, available, 0)
    }

    fun apply(base: NativeKlineReport, result: NativeChartSearchResult): NativeKlineReport {
        val indices = result.indices.toHashSet()
        val probability = result.probability ?: 0.0
        // With p·growth - (1-p)·loss equal to zero, p = 0.1 gives growth 1 and loss about 0.111; p
        // of 0, 1 or null gives both 0.
        val growth = if (probability > 0) -ln(probability) / ln(10.0) else 0.0
        val loss = if (probability < 1) probability * growth / (1 - probability) else 0.0
        var total = 0.0
        val bars = base.historyBars.filter { it.sourceIndex in indices }.map {
            val magnitude = if (result.query.mode == "recent") if (it.isHit) growth else loss else it.magnitude
            // Totals restart from zero over matched bars only; hits add their magnitude and misses
            // subtract it.
            val before = total
            total += if (it.isHit) magnitude else -magnitude
            it.copy(
                rawHitCount = if (result.query.mode == "recent") if (it.isHit) 1 else 0 else it.rawHitCount,
                magnitude = magnitude,
                exactProbability = if (result.query.mode == "recent") if (it.isHit) probability else 1.0 - probability else it.exactProbability,
                start = before,
                end = total
            )
        }
        return base.copy(
            window = bars.size,
            indicatorBars = bars,
            historyBars = bars,
            bars = bars,
            hitProbability = if (result.query.mode == "recent") probability else base.hitProbability,
            conditionLabel = "${NativeChartSearchData.entries.first { it.first == result.query.mode }.second} · ${result.query.input} · ${base.conditionLabel}"
        )
    }
}
