/*
 * Ranks candidate tickets by how often they matched past draw rows taken from a JSON payload. The
 * rows are ordered oldest first. For digit games, search builds a candidate list for the chosen
 * play mode and precomputes row lookups: maps for direct and group modes, BitSets for compound
 * modes. It then counts hits in a history window and a recent window, measures omission gaps,
 * optionally narrows results with filterWithBounds, sorts them and writes JSON. Games in SET_GAMES
 * go through searchSet instead, which takes candidates from the drawn rows and counts a hit from
 * zone overlaps. checkCancelled is called at intervals, so the caller stops a search by throwing
 * from it.
 */
package com.elvozo.app.nativeapp

import java.util.BitSet
import org.json.JSONArray
import org.json.JSONObject

class NativeHistoricalSearchEngine {
    /**
     * Set games are sent to searchSet before any digit-specific validation runs. Digit games are
     * checked, windows are sized, lookups are built and candidates are scored, in that order,
     * because hits and analyze read those lookups and window bounds.
     */
    fun search(payload: JSONObject, checkCancelled: () -> Unit = {}): JSONObject {
        checkCancelled()
        val gameKey = payload.optString("gameKey", "fc3d")
        if (gameKey in SET_GAMES) return searchSet(payload, gameKey, checkCancelled)
        require(gameKey in setOf("fc3d", "pl3", "pl5")) { "\u6570\u5b57\u5f69\u79cd\u5386\u53f2\u641c\u7d22\u6682\u4e0d\u652f\u6301\uff1a$gameKey" }
        // The width defaults to 5 for pl5 and 3 otherwise, and is always clamped to 2..5. An
        // explicit width can therefore differ from the game's usual length.
        val width = payload.optInt("width", if (gameKey == "pl5") 5 else 3).coerceIn(2, 5)
        // Rows shorter than width are dropped and longer rows are cut to width, so every row
        // indexed below has exactly width digits.
        val rows = rows(payload.optJSONArray("rows"), width)
        require(rows.isNotEmpty()) { "\u6ca1\u6709\u53ef\u7528\u7684\u771f\u5b9e\u5f00\u5956\u5386\u53f2\u6570\u636e" }
        val mode = payload.optString("mode", "direct")
        // group3 and group6 are accepted only when width is 3, because playModes adds them only
        // for that width.
        require(mode in playModes(width).values) { "${width}\u4f4d\u53f7\u7801\u4e0d\u652f\u6301\u6240\u9009\u73a9\u6cd5" }
        val compoundSize = payload.optInt("compoundSize", 5)
        val positionSizes = jsonInts(payload.optJSONArray("positionSizes"))
        val maxCandidates = payload.optInt("maxCandidates", if (width >= 5) 12_000 else 6_000).coerceIn(1, 20_000)
        val candidates = candidates(width, mode, compoundSize, positionSizes, maxCandidates, checkCancelled, rows)
        // Worked windows: with 100 rows, recentWindow 20 and the default historyWindow,
        // recentStart is 80 and historyStart is 0. History then covers rows 0..79 (80 periods) and
        // recent covers rows 80..99. With historyWindow 30, historyStart is 50 and history spans
        // 30 periods.
        val recentWindow = payload.optInt("recentWindow", 20).coerceIn(1, rows.size)
        val historyWindow = payload.optInt("historyWindow", rows.size).coerceIn(1, rows.size)
        val recentStart = (rows.size - recentWindow).coerceAtLeast(0)
        val historyStart = (recentStart - historyWindow).coerceAtLeast(0)

        // Each key maps to the indexes of the rows that hit it, in ascending order. Direct mode
        // keys on the exact digit string. Group modes key on the sorted digits, so the rows 312
        // and 123 both land under 123.
        val groupHits = if (mode in setOf("direct", "group", "group3", "group6")) {
            rows.mapIndexed { index, row -> (if (mode == "direct") row.joinToString("") else groupKey(row.joinToString(""))) to index }
                .groupBy({ it.first }, { it.second })
        } else emptyMap()
        // positionHit[position][digit] marks every row whose digit at that position equals digit.
        val positionHit = if (mode == "positionCompound") Array(width) { position ->
            Array(10) { BitSet(rows.size) }.also { hits -> rows.forEachIndexed { row, values -> hits[values[position]].set(row) } }
        } else emptyArray()
        // For each position: rows whose digit lies in the digit set given by a 10-bit mask.
        val positionCandidateHit = if (mode == "positionCompound") Array(width) { position ->
            Array(1 shl 10) { bits ->
                if (bits == 0) BitSet(rows.size)
                else BitSet(rows.size).apply {
                    // For example, mask 0b101 ORs the rows holding digit 0 and the rows holding
                    // digit 2. Building all 1024 masks per position up front turns each candidate
                    // lookup into a single array read.
                    for (value in 0..9) if ((bits and (1 shl value)) != 0) or(positionHit[position][value])
                }
            }
        } else emptyArray()
        // Rows keyed by the exact set of digits they contain.
        val compoundHit = if (mode == "numberCompound") Array(1 shl 10) { BitSet(rows.size) }.also { hits ->
            rows.forEachIndexed { index, row -> hits[row.fold(0) { mask, value -> mask or (1 shl value) }].set(index) }
        } else emptyArray()
        // Returns the matching row indexes in ascending order, which analyze relies on for its gap
        // arithmetic.
        fun hits(ticket: String): List<Int> = when (mode) {
                "numberCompound" -> {
                    // The ticket must contain one bracketed digit run, as written by candidates;
                    // otherwise the !! throws.
                    val selected = Regex("""\[([0-9]+)]""").find(ticket)!!.groupValues[1]
                    val mask = selected.fold(0) { current, value -> current or (1 shl value.digitToInt()) }
                    val union = BitSet(rows.size)
                    // Walk every non-empty subset of the selected digits.
                    var subset = mask
                    // Each step removes the lowest set bit and re-masks, which walks every
                    // non-empty subset once. For selected digits 1 and 2 (mask 6), the walk visits
                    // 6, 4 and 2, then stops at 0. A row counts as a hit when its digit set lies
                    // inside the selection.
                    while (subset > 0) {
                        union.or(compoundHit[subset])
                        subset = (subset - 1) and mask
                    }
                    indexes(union)
                }
                "positionCompound" -> {
                    // Yields one digit mask per bracketed group, in position order, as written by
                    // candidatesText.
                    val parts = Regex("""\[([0-9]+)]""").findAll(ticket).map { match ->
                        match.groupValues[1].fold(0) { mask, value -> mask or (1 shl value.digitToInt()) }
                    }.toList()
                    // Cloning keeps the shared precomputed BitSet from being changed by the and
                    // calls that follow.
                    val result = positionCandidateHit[0][parts[0]].clone() as BitSet
                    for (position in 1 until width) result.and(positionCandidateHit[position][parts[position]])
                    indexes(result)
                }
                else -> groupHits[ticket] ?: emptyList()
            }
        fun analyze(ticket: String, allHits: List<Int>): Result {
            // History hits fall in [historyStart, recentStart). Recent hits are those from
            // recentStart on.
            val historyHits = allHits.count { it in historyStart until recentStart }
            val recentHits = allHits.count { it >= recentStart }
            // Worked example: with 100 rows and a last hit at row 95, the current omission is 4.
            // With no hits it is 100, the whole row count.
            val currentOmission = rows.lastIndex - (allHits.lastOrNull() ?: -1)
            var previous = -1
            // The lambda updates previous as it goes, so each value is the count of rows strictly
            // between two hits, starting from a virtual hit at -1. After the loop, previous holds
            // the last hit and the trailing gap is added. For hits [2,7] over 10 rows, the gaps
            // are 2 and 4 and the trail is 2, giving 4. With no hits the result is the row count.
            val maximumOmission = (allHits.maxOfOrNull { current -> (current - previous - 1).also { previous = current } } ?: 0)
                .coerceAtLeast(rows.lastIndex - previous)
            return Result(ticket, mode, historyHits, recentHits, currentOmission, maximumOmission, allHits.size)
        }

        // analyze always returns a Result, so every candidate produces one entry, even with zero
        // hits.
        val allResults = candidates.mapIndexedNotNull { index, ticket ->
            if (index % 32 == 0) checkCancelled()
            analyze(ticket, hits(ticket))
        }
        // The history period count passed on is recentStart - historyStart, which matches what the
        // JSON reports.
        val bounded = if (payload.optBoolean("filtered")) {
            filterWithBounds(allResults, payload, recentStart - historyStart, recentWindow,
                Result::historyHitCount, Result::recentHitCount, checkCancelled)
        } else allResults
        val results = if (payload.optBoolean("filtered")) {
            // Filtered order favours rarely hit tickets: fewest history hits first, then the
            // longest maximum omission, then the longest current omission, then more recent hits,
            // then fewer total hits. The ticket text breaks any remaining tie.
            bounded.sortedWith(compareBy<Result> { it.historyHitCount }.thenByDescending { it.maximumOmission }.thenByDescending { it.currentOmission }.thenByDescending { it.recentHitCount }.thenBy { it.hitCount }.thenBy { it.ticket })
        } else {
            // Unfiltered order favours hot tickets: most recent hits, then most history hits, then
            // the smallest gap between the two counts, then the ticket text.
            bounded.sortedWith(compareByDescending<Result> { it.recentHitCount }.thenByDescending { it.historyHitCount }.thenBy { kotlin.math.abs(it.recentHitCount - it.historyHitCount) }.thenBy { it.ticket })
        }
        val limit = payload.optInt("limit", 10).coerceIn(1, 100)
        // Any game key other than pl3 and pl5 gets the last name, which covers fc3d.
        val gameName = when (gameKey) { "pl3" -> "\u6392\u52173"; "pl5" -> "\u6392\u52175"; else -> "\u798f\u5f693D" }

        return JSONObject().apply {
            // An empty result is reported as noMatch with an explanatory error and is not thrown,
            // so callers always receive a full object.
            put("valid", results.isNotEmpty())
            put("status", if (results.isEmpty()) "noMatch" else "complete")
            put("error", if (results.isEmpty()) "\u5df2\u641c\u7d22${candidates.size}\u4e2a\u5019\u9009\uff0c\u5386\u53f2${recentStart - historyStart}\u671f\u3001\u6700\u8fd1${recentWindow}\u671f\u6ca1\u6709\u7b26\u5408\u6b21\u6570\u8303\u56f4\u7684\u53f7\u7801\uff0c\u8bf7\u8c03\u6574\u73a9\u6cd5\u6216\u6b21\u6570\u8303\u56f4" else "")
            put("gameKey", gameKey)
            put("gameName", gameName)
            put("playName", modeName(mode))
            put("width", width)
            put("rowCount", rows.size)
            put("historyPeriodCount", recentStart - historyStart)
            put("recentPeriodCount", recentWindow)
            put("candidateCount", candidates.size)
            if (mode == "positionCompound") {
                // This repeats the per-position size rule in candidates so the reported space
                // matches the space being sampled. Example: width 3 with 5 digits per position
                // gives C(10,5)=252 combinations per position, so the space is 252³ = 16,003,008.
                val spaceCounts = (0 until width).map {
                    combinations((0..9).toList(), jsonInts(payload.optJSONArray("positionSizes")).getOrNull(it)?.coerceIn(1, 10) ?: payload.optInt("compoundSize", 5).coerceIn(1, 10)).size.toLong()
                }
                val space = spaceCounts.fold(1L) { value, count -> value * count }
                put("candidateSpace", space)
                // exhaustive is true only when the candidate list covers the whole space, which
                // happens when the space is at most 100,000.
                put("exhaustive", candidates.size.toLong() == space)
                if (candidates.size < space) put("scopeNote", "\u5b9a\u4f4d\u590d\u5f0f\u7ec4\u5408\u91cf\u8f83\u5927\uff0c\u672c\u6b21\u6bd4\u8f83${candidates.size}\u7ec4\u5206\u6563\u5019\u9009\uff08\u542b\u5386\u53f2\u547d\u4e2d\u5019\u9009\uff09\uff0c\u7ed3\u679c\u4e3a\u5019\u9009\u5185\u6392\u5e8f")
            }
            put("displayedCount", minOf(limit, results.size))
            put("results", JSONArray(results.take(limit).map { result ->
                checkCancelled()
                result.toJson(mode).apply {
                    // Hit indexes are recomputed only for the displayed results, and only when
                    // chart matches are requested.
                    if (payload.optBoolean("includeChartMatches")) put("hitIndices", JSONArray(hits(result.ticket)))
                }
            }))
        }
    }

    /**
     * Picks one set of inclusive history and recent hit-count bounds, then returns every result
     * inside them. When auto flags are set, it tries progressively looser stages and stops at the
     * first one that yields at least target results.
     */
    private fun <T> filterWithBounds(
        results: List<T>,
        payload: JSONObject,
        historyPeriodCount: Int,
        recentWindow: Int,
        history: (T) -> Int,
        recent: (T) -> Int,
        checkCancelled: () -> Unit,
    ): List<T> {
        data class Bounds(val hMin: Int, val hMax: Int, val rMin: Int, val rMax: Int)

        fun matches(result: T, bounds: Bounds) =
            history(result) in bounds.hMin..bounds.hMax && recent(result) in bounds.rMin..bounds.rMax

        val historyMinimum = payload.optInt("historyMinimum", 0).coerceAtLeast(0)
        val recentMinimum = payload.optInt("recentMinimum", 0).coerceAtLeast(0)
        // A missing maximum means the full window. A non-positive maximum with the matching auto
        // flag also means the full window. Any other value is capped at the window.
        var historyMaximum = payload.optInt("historyMaximum", historyPeriodCount).let {
            if (it <= 0 && payload.optBoolean("autoHistoryBounds")) historyPeriodCount else it.coerceAtMost(historyPeriodCount)
        }
        var recentMaximum = payload.optInt("recentMaximum", recentWindow).let {
            if (it <= 0 && payload.optBoolean("autoRecentBounds")) recentWindow else it.coerceAtMost(recentWindow)
        }
        // The target defaults to the limit and is clamped to 1..100, matching the display limit
        // range.
        val target = payload.optInt("minimumResultCount", payload.optInt("limit", 10)).coerceIn(1, 100)
        val autoHistory = payload.optBoolean("autoHistoryBounds")
        val autoRecent = payload.optBoolean("autoRecentBounds")

        // Stops counting as soon as target matches are seen, so strict stages that pass are cheap
        // to test.
        fun enough(bounds: Bounds): Boolean {
            var count = 0
            results.forEachIndexed { index, result ->
                if (index % 512 == 0) checkCancelled()
                if (matches(result, bounds) && ++count >= target) return true
            }
            return false
        }

        // The LinkedHashSet drops repeated stages but keeps them in the order they were added,
        // which the binary search depends on.
        val stages = LinkedHashSet<Bounds>()
        fun addStage(hmin: Int, hmax: Int, rmin: Int, rmax: Int) {
            // Stages whose minimum exceeds their maximum after clamping are never added.
            val bounds = Bounds(hmin.coerceAtLeast(0), hmax.coerceIn(0, historyPeriodCount), rmin.coerceAtLeast(0), rmax.coerceIn(0, recentWindow))
            if (bounds.hMin <= bounds.hMax && bounds.rMin <= bounds.rMax) stages.add(bounds)
        }
        val initial = Bounds(historyMinimum, historyMaximum, recentMinimum, recentMaximum)
        // The first stage is the requested bounds. Only the history minimum is relaxed to 0 when
        // autoHistory is on.
        addStage(if (autoHistory) 0 else initial.hMin, initial.hMax, initial.rMin, initial.rMax)
        if (autoRecent) {
            // Lowers the recent minimum one step at a time; for example, a minimum of 3 adds
            // stages with 2, 1 and 0. The lower end evaluates to 0 because recentWindow is at
            // least 1.
            for (candidate in recentMinimum - 1 downTo 0.coerceAtMost(recentWindow)) addStage(if (autoHistory) 0 else initial.hMin, initial.hMax, candidate, initial.rMax)
            // Then keeps the recent minimum at 0 and raises the recent maximum up to the full
            // window.
            for (candidate in recentMaximum + 1..recentWindow) addStage(if (autoHistory) 0 else initial.hMin, initial.hMax, 0, candidate)
        }
        if (autoHistory) {
            // Widens the history maximum step by step up to the full history period count.
            for (candidate in historyMaximum + 1..historyPeriodCount) addStage(0, candidate, if (autoRecent) 0 else initial.rMin, if (autoRecent) recentWindow else initial.rMax)
        }
        if (autoHistory || autoRecent) {
            // The last stage is the loosest allowed: each auto dimension opens to its full range.
            addStage(if (autoHistory) 0 else initial.hMin, if (autoHistory) historyPeriodCount else initial.hMax, if (autoRecent) 0 else initial.rMin, if (autoRecent) recentWindow else initial.rMax)
        }
        // This list is empty only when even the first stage was invalid, for example a minimum
        // above a maximum with no auto flags.
        val monotonic = stages.toList(); if (monotonic.isEmpty()) return emptyList()
        // Binary search for the first stage that yields enough results.
        var left = 0
        var right = monotonic.lastIndex
        // This finds the first stage whose test passes, assuming later stages only admit more
        // results. When no stage passes, left ends on the last stage, which is used without being
        // tested.
        while (left < right) {
            val middle = (left + right) / 2
            if (enough(monotonic[middle])) right = middle else left = middle + 1
        }
        val bounds = monotonic[left]
        // The returned count can exceed target, or fall short when even the loosest stage was not
        // enough.
        return results.filter { matches(it, bounds) }
    }

    /**
     * Every value is read with optInt, so a missing entry becomes 0 and mapNotNull discards
     * nothing.
     */
    private fun rows(array: JSONArray?, width: Int): List<List<Int>> = buildList {
        for (index in 0 until (array?.length() ?: 0)) array?.optJSONObject(index)
            ?.optJSONArray("values")?.let { values -> (0 until values.length()).mapNotNull { values.optInt(it) }.take(width) }
            ?.takeIf { it.size == width }?.let(::add)
    }

    /**
     * A 128-bit number set: numbers 1..64 go in low and 65..128 go in high. overlap counts the
     * numbers that two masks share.
     */
    private data class ZoneMask(val low: Long, val high: Long) {
        fun overlap(other: ZoneMask) = java.lang.Long.bitCount(low and other.low) + java.lang.Long.bitCount(high and other.high)
    }
    internal data class SetResult(
        val ticketText: String,
        val historyHitCount: Int,
        val recentHitCount: Int,
        val currentOmission: Int,
        val maximumOmission: Int,
        val hitCount: Int,
    ) {
        fun toJson() = JSONObject().apply {
            put("ticketText", ticketText); put("playName", "\u5206\u533a\u590d\u5f0f\u5386\u53f2\u641c\u7d22")
            put("historyHitCount", historyHitCount); put("recentHitCount", recentHitCount)
            put("currentOmission", currentOmission); put("maximumOmission", maximumOmission); put("hitCount", hitCount)
        }
    }

    /**
     * Candidates come only from tickets that were actually drawn. Each candidate is scored by
     * scanning every row's zone masks, and the same filterWithBounds step and JSON shape as search
     * are reused.
     */
    private fun searchSet(payload: JSONObject, game: String, checkCancelled: () -> Unit): JSONObject {
        // Any non-empty row is kept. Its length is not checked against the game, and setZones
        // simply takes what is present.
        val rows = buildList<List<Int>> {
            for (index in 0 until (payload.optJSONArray("rows")?.length() ?: 0)) {
                payload.optJSONArray("rows")?.optJSONObject(index)?.optJSONArray("values")?.let { values ->
                    (0 until values.length()).mapNotNull(values::optInt).takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        }
        require(rows.isNotEmpty()) { "\u6ca1\u6709\u53ef\u7528\u7684\u771f\u5b9e\u5f00\u5956\u5386\u53f2\u6570\u636e" }
        // Using a set means a ticket drawn more than once becomes a single candidate.
        val candidateTexts = buildSet {
            rows.forEach { row ->
                val zones = setZones(game, row)
                if (game == "kl8") {
                    // The chunk size defaults to playPick, then to 5, and is clamped between 1 and
                    // the row length.
                    val size = payload.optInt("compoundSize", payload.optInt("playPick", 5)).coerceIn(1, zones.first().size)
                    // The row is split into consecutive chunks in its stored order, and a short
                    // tail is dropped. A 20-number row with size 5 gives 4 tickets; with size 6 it
                    // gives 3, leaving 2 numbers unused.
                    zones.first().chunked(size).filter { it.size == size }.forEach { add(setTicketText(game, listOf(it))) }
                } else add(setTicketText(game, zones))
            }
        }
        val recentWindow = payload.optInt("recentWindow", 20).coerceIn(1, rows.size)
        val recentStart = (rows.size - recentWindow).coerceAtLeast(0)
        // The history window is not capped here; only the start is floored at 0, so an oversized
        // window just starts at row 0.
        val historyStart = (recentStart - payload.optInt("historyWindow", rows.size)).coerceAtLeast(0)
        // Row masks are built once so that each candidate scan only does bit counting.
        val rowMasks = rows.map { row -> setZones(game, row).map(::zoneMask) }
        // omissionN is the overlap a kl8 ticket needs to count as a hit; matchesSetSearch ignores
        // it for other games.
        val omissionN = payload.optInt("omissionN", 5).coerceIn(1, 15)
        val results = candidateTexts.mapIndexedNotNull { index, ticketText ->
            if (index % 16 == 0) checkCancelled()
            var history = 0
            var recent = 0
            var maximumOmission = 0
            var previous = -1
            var hitCount = 0
            // Rows are visited in ascending order, so previous always holds the latest earlier
            // hit.
            searchSetForTicketHits(rowMasks, game, omissionN, ticketText) { rowIndex ->
                if (rowIndex in historyStart until recentStart) history += 1
                if (rowIndex >= recentStart) recent += 1
                maximumOmission = maxOf(maximumOmission, rowIndex - previous - 1)
                previous = rowIndex
                hitCount += 1
            }
            // With no hits, previous stays -1 and both omissions equal the row count.
            val currentOmission = rows.lastIndex - previous
            maximumOmission = maxOf(maximumOmission, rows.lastIndex - previous)
            SetResult(ticketText, history, recent, currentOmission, maximumOmission, hitCount)
        }
        val bounded = if (payload.optBoolean("filtered")) {
            filterWithBounds(results, payload, recentStart - historyStart, recentWindow,
                SetResult::historyHitCount, SetResult::recentHitCount, checkCancelled)
        } else results
        val sorted = if (payload.optBoolean("filtered")) {
            // Filtered order puts the fewest history hits first, then the longest gaps. Unlike
            // search, it has no recent-hit or total-hit tiebreak.
            bounded.sortedWith(compareBy<SetResult> { it.historyHitCount }.thenByDescending { it.maximumOmission }.thenByDescending { it.currentOmission }.thenBy { it.ticketText })
        } else {
            bounded.sortedWith(compareByDescending<SetResult> { it.recentHitCount }.thenByDescending { it.historyHitCount }.thenBy { it.maximumOmission }.thenBy { it.ticketText })
        }
        val limit = payload.optInt("limit", 10).coerceIn(1, 100)
        return JSONObject().apply {
            put("valid", sorted.isNotEmpty())
            put("status", if (sorted.isEmpty()) "noMatch" else "complete")
            put("error", if (sorted.isEmpty()) "\u5df2\u641c\u7d22${candidateTexts.size}\u4e2a\u5386\u53f2\u5019\u9009\uff0c\u5386\u53f2${recentStart - historyStart}\u671f\u3001\u6700\u8fd1${recentWindow}\u671f\u6ca1\u6709\u7b26\u5408\u6b21\u6570\u8303\u56f4\u7684\u53f7\u7801\uff0c\u8bf7\u8c03\u6574\u73a9\u6cd5\u6216\u6b21\u6570\u8303\u56f4" else "")
            put("gameKey", game); put("gameName", SET_NAMES[game]); put("playName", "\u5206\u533a\u590d\u5f0f\u5386\u53f2\u641c\u7d22")
            put("rowCount", rows.size); put("historyPeriodCount", recentStart - historyStart); put("recentPeriodCount", recentWindow)
            put("candidateCount", candidateTexts.size); put("displayedCount", minOf(limit, sorted.size))
            put("results", JSONArray(sorted.take(limit).map { result ->
                checkCancelled()
                result.toJson().apply {
                    if (payload.optBoolean("includeChartMatches")) {
                        put("hitIndices", JSONArray().also { indices ->
                            searchSetForTicketHits(rowMasks, game, omissionN, result.ticketText, indices::put)
                        })
                    }
                }
            }))
            put("scopeNote", "\u6bd4\u8f83${candidateTexts.size}\u7ec4\u771f\u5b9e\u5386\u53f2\u5019\u9009")
            // Reports whether filtering reached the requested minimum count, which defaults to the
            // display limit.
            if (payload.optBoolean("filtered")) put("resultTargetReached", sorted.size >= payload.optInt("minimumResultCount", limit).coerceAtLeast(1))
        }
    }
    /**
     * ssq rows split into 6 front numbers and 1 back number, and dlt rows into 5 and 2. Any other
     * game keeps a single zone.
     */
    private fun setZones(game: String, values: List<Int>): List<List<Int>> = when(game) {
        "ssq" -> listOf(values.take(6), values.drop(6).take(1))
        "dlt" -> listOf(values.take(5), values.drop(5).take(2))
        else -> listOf(values)
    }
    /**
     * Each zone is sorted and its numbers zero-padded to two digits, so equal sets give equal
     * text. For example, [[5,1],[12]] becomes "01 05 + 12".
     */
    private fun setTicketText(game: String, zones: List<List<Int>>) = zones.joinToString(" + ") { zone ->
        zone.sorted().joinToString(" ") { it.toString().padStart(2, '0') }
    }
    /**
     * Reverses setTicketText, splitting on the same separators.
     */
    private fun parseSetTicket(text: String) = text.split(" + ").map { zone -> zone.split(" ").mapNotNull(String::toIntOrNull) }
    /**
     * Value 1 sets bit 0 of low and value 65 sets bit 0 of high.
     */
    private fun zoneMask(values: List<Int>) = values.fold(ZoneMask(0L, 0L)) { mask, value ->
        if (value <= 64) mask.copy(low = mask.low or (1L shl (value - 1))) else mask.copy(high = mask.high or (1L shl (value - 65)))
    }

    /**
     * The ticket text is parsed back into masks on each call. The row's back zone is compared only
     * for games other than kl8.
     */
    private fun searchSetForTicketHits(rowMasks: List<List<ZoneMask>>, game: String, omissionN: Int, ticketText: String, visit: (Int) -> Unit) {
        val ticket = parseSetTicket(ticketText).map(::zoneMask)
        rowMasks.forEachIndexed { rowIndex, row ->
            val front = ticket[0].overlap(row[0])
            val back = if (game == "kl8") 0 else ticket[1].overlap(row[1])
            if (matchesSetSearch(game, front, back, omissionN)) visit(rowIndex)
        }
    }
    private fun indexes(set: BitSet): List<Int> = buildList { var index = set.nextSetBit(0); while (index >= 0) { add(index); index = set.nextSetBit(index + 1) } }

    /**
     * Builds the candidate ticket strings for one play mode. The exact formats matter, because
     * hits parses the bracketed digits back out of them.
     */
    private fun candidates(width: Int, mode: String, compoundSize: Int, positionSizes: List<Int>, maximum: Int, checkCancelled: () -> Unit, draws: List<List<Int>>): List<String> {
        // Direct mode lists every number with zero padding, for example 000..999 for width 3. It
        // is not capped by maximum.
        if (mode == "direct") return List(pow(10, width)) { if (it % 512 == 0) checkCancelled(); it.toString().padStart(width, '0') }
        // Combinations come in lexicographic order, so a cap keeps the earliest ones. Five of ten
        // digits gives 252.
        if (mode == "numberCompound") return combinations((0..9).toList(), compoundSize.coerceIn(1, 10)).take(maximum)
            .map { "${it.size}\u7801\u590d\u5f0f\uff1a[${it.joinToString("")}]" }
        if (mode == "positionCompound") {
            val sizes = List(width) { positionSizes.getOrNull(it)?.coerceIn(1, 10) ?: compoundSize.coerceIn(1, 10) }
            val each = sizes.map { combinations((0..9).toList(), it) }
            val space = each.fold(1L) { value, positions -> value * positions.size }
            // Spaces up to 100,000 are fully enumerated regardless of maximum; larger ones are
            // sampled down to maximum.
            val sampledSize = if (space <= 100_000L) space.toInt() else maximum
            val sampled = mutableSetOf<String>()
            // When the space is too large, seed with windows around recent draws, then sample evenly across the space.
            if (space > sampledSize) {
                // Up to half the sample is seeded from the newest draws first. Each position takes
                // sizes[position] consecutive digits starting at the drawn digit and wrapping mod
                // 10, so digit 8 with size 3 gives 0, 8 and 9. This keeps tickets that hit recent
                // draws in the sample.
                draws.asReversed().take(sampledSize / 2).forEach { draw ->
                    sampled += each.indices.map { position -> (0 until sizes[position]).map { (draw[position] + it) % 10 }.sorted() }
                        .let(::candidatesText)
                }
            }
            for (index in 0 until sampledSize) {
                if (index % 128 == 0) checkCancelled()
                // Seeds and evenly spaced picks can coincide, so the loop stops once the set is
                // full or the index range runs out.
                if (sampled.size >= sampledSize) break
                // Spreads picks evenly over the space; the Long math keeps index times space from
                // overflowing.
                var value = if (space > sampledSize) index.toLong() * space / sampledSize else index.toLong()
                val selectedPositions = MutableList(width) { emptyList<Int>() }
                // Decodes value as a mixed-radix number with the last position least significant.
                // With 252 combinations per position, value 253 picks combination 1 for the last
                // position and combination 1 for the one before it.
                for (position in width - 1 downTo 0) {
                    selectedPositions[position] = each[position][(value % each[position].size).toInt()]
                    value /= each[position].size
                }
                sampled += candidatesText(selectedPositions)
            }
            return sampled.toList()
        }
        // Group modes scan every number and keep its sorted-digit key. The set preserves
        // first-seen order and dedups permutations; for width 3, group leaves 210 keys, group3 90
        // and group6 120.
        return mutableSetOf<String>().apply { for (drawIndex in 0 until pow(10, width)) {
            if (drawIndex % 512 == 0) checkCancelled()
            val ticket = drawIndex.toString().padStart(width, '0')
            // Holds the sorted digit multiplicities; for example, 121 gives [1,2].
            val ticketGroup = groupKey(ticket).groupingBy { it }.eachCount().values.sorted()
            if (mode == "group3" && (width != 3 || ticketGroup.sorted() != listOf(1, 2))) continue
            if (mode == "group6" && (width != 3 || ticketGroup != listOf(1, 1, 1))) continue
            if (mode == "group" && width == 3 && ticketGroup == listOf(3)) continue
            add(groupKey(ticket))
        } }.toList().take(maximum)
    }
    /**
     * One bracketed digit run per position, labelled from 1, joined by " + ".
     */
    private fun candidatesText(positions: List<List<Int>>) = "\u5b9a\u4f4d\u590d\u5f0f\uff1a" + positions.mapIndexed { index, values -> "${index + 1}\u4f4d[${values.joinToString("")}]" }.joinToString(" + ")
    private fun combinations(values: List<Int>, size: Int): List<List<Int>> = buildList {
        // The loop's upper bound stops early whenever too few values remain to fill the
        // combination, so only full-size lists are added, in lexicographic order.
        fun visit(start: Int, current: MutableList<Int>) { if (current.size == size) add(current.toList()) else for (i in start..values.size - size + current.size) { current.add(values[i]); visit(i + 1, current); current.removeAt(current.lastIndex) } }
        visit(0, mutableListOf())
    }
    private fun groupKey(value: String) = value.toCharArray().sorted().joinToString("")
    /**
     * Negative entries are skipped, so the list can be shorter than the array and positions shift.
     */
    private fun jsonInts(array: JSONArray?): List<Int> = buildList {
        for (index in 0 until (array?.length() ?: 0)) array?.optInt(index)?.takeIf { it >= 0 }?.let(::add)
    }
    /**
     * Integer power by repeated multiplication; exp 0 gives 1.
     */
    private fun pow(base: Int, exp: Int): Int = (1..exp).fold(1) { acc: Int, _: Int -> acc * base }
    private fun modeName(mode: String) = when(mode) { "positionCompound" -> "\u5b9a\u4f4d\u590d\u5f0f"; "numberCompound" -> "N\u7801\u590d\u5f0f"; "group" -> "\u7ec4\u9009"; "group3" -> "\u7ec4\u4e09"; "group6" -> "\u7ec4\u516d"; else -> "\u5355\u9009" }

    internal data class Result(
        val ticket: String,
        val mode: String,
        val historyHitCount: Int,
        val recentHitCount: Int,
        val currentOmission: Int,
        val maximumOmission: Int,
        val hitCount: Int,
    ) {
        val ticketText: String
            get() = when (mode) {
                "numberCompound" -> ticket
                "positionCompound" -> ticket
                else -> ticket
            }

        fun toJson(mode: String) = JSONObject().apply {
            put("ticketText", ticketText)
            put("playName", when(mode){"group6"->"\u7ec4\u516d";"group"->"\u7ec4\u9009";"group3"->"\u7ec4\u4e09";"direct"->"\u5355\u9009";"positionCompound"->"\u5b9a\u4f4d\u590d\u5f0f";"numberCompound"->"N\u7801\u590d\u5f0f";else->"\u5355\u9009"})
            put("historyHitCount", historyHitCount); put("recentHitCount", recentHitCount)
            put("currentOmission", currentOmission); put("maximumOmission", maximumOmission); put("hitCount", hitCount)
        }
    }

    companion object {
        private val SET_GAMES = setOf("kl8", "ssq", "dlt")
        private val SET_NAMES = mapOf("kl8" to "\u5feb\u4e508", "ssq" to "\u53cc\u8272\u7403", "dlt" to "\u5927\u4e50\u900f")
        /**
         * kl8 needs at least pick shared numbers. ssq needs 4 front numbers or any back number.
         * dlt needs 3 front numbers, or 2 front and 1 back, or 2 back.
         */
        internal fun matchesSetSearch(game: String, front: Int, back: Int, pick: Int): Boolean = when (game) {
            "kl8" -> front >= pick
            "ssq" -> front >= 4 || back >= 1
            "dlt" -> front >= 3 || front >= 2 && back >= 1 || back >= 2
            else -> false
        }

        /**
         * Keys are display labels and values are mode ids. search validates modes against the
         * values, and linkedMapOf keeps this order.
         */
        fun playModes(width: Int): Map<String, String> = linkedMapOf("\u5355\u9009" to "direct", "\u7ec4\u9009" to "group")
            .apply {
                if (width == 3) {
                    put("\u7ec4\u4e09", "group3")
                    put("\u7ec4\u516d", "group6")
                }
                put("N\u7801\u590d\u5f0f", "numberCompound")
                put("\u5b9a\u4f4d\u590d\u5f0f", "positionCompound")
            }
    }

}
