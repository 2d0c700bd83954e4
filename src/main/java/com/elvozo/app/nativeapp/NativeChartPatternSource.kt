/*
 * Turns a draw report into the JSON input for a chart pattern matcher. It first collects indicator
 * conditions: per-digit conditions for fc3d, pl3 and pl5, or one condition per zone number for
 * other games. Duplicates are merged by a composite key. The first 600 conditions are then checked
 * against every history bar, and each condition's hits are packed into a Base64 bitset. For fc3d
 * and pl3, digit occurrence counts are computed once per distinct row value and kept in a
 * single-entry cache. The payload also carries periods, bar shapes, tuning constants and indicator
 * periods.
 */
package com.elvozo.app.nativeapp

import java.util.Base64
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal object NativeChartPatternSource {
    /**
     * A cached snapshot: each condition maps to an occurrence array indexed by position in values,
     * the list of distinct row values.
     */
    private data class DigitTable(
        val game: String,
        val values: List<List<String>>,
        val results: Map<NativeQuickIndicatorCondition, IntArray>
    )

    /**
     * Volatile so other threads see a newly stored snapshot; the whole table is replaced at once,
     * never mutated in place.
     */
    @Volatile
    private var digitTable: DigitTable? = null

    /**
     * Throws IllegalArgumentException unless window is 3 to 15. The returned map holds every
     * collected condition, while the payload lists only the first 600.
     */
    fun build(
        rows: List<NativeDrawRow>,
        report: NativeKlineReport,
        window: Int,
        indicators: NativeChartIndicatorSettings
    ): NativeChartPatternInput {
        require(window in 3..15) { "规律图形期数须为3至15" }
        val conditions = linkedMapOf<String, NativeQuickIndicatorCondition>()
        if (report.game in setOf("fc3d", "pl3", "pl5")) {
            val length = if (report.game == "pl5") 5 else 3
            // sortedBy is stable, so DM presets move to the front in their original order and win
            // places within the 600-condition cut.
            NativeDigitConditionData
                .presets(report.game, length)
                .sortedBy { if (it.form == "DM") 0 else 1 }
                .forEach { spec ->
                    val metadata = NativeDigitConditionData.baseOptionMetadata(
                        report.game,
                        length,
                        spec.form,
                        spec.series
                    )
                    when {
                        // DM adds one condition per value and position, so 10 metadata values with
                        // length 3 give 30 conditions.
                        spec.form == "DM" ->
                            metadata.values
                                .map { it.toInt() }
                                .forEach { number ->
                                    (1..length).forEach { position ->
                                        addCondition(
                                            conditions,
                                            NativeQuickIndicatorData.digitCondition(
                                                report.game,
                                                spec.form,
                                                spec.series,
                                                values = setOf(number),
                                                positions = setOf(position)
                                            )
                                        )
                                    }
                                }
                        // These series take no value, so they get one condition per position only.
                        spec.series in setOf("DX_Da", "DX_Xi", "DS_ODDN", "DS_EVEN") ->
                            (1..length).forEach { position ->
                                addCondition(
                                    conditions,
                                    NativeQuickIndicatorData.digitCondition(
                                        report.game,
                                        spec.form,
                                        spec.series,
                                        positions = setOf(position)
                                    )
                                )
                            }
                        // Series that need a value get one condition per metadata value, with no
                        // position restriction.
                        metadata.requiresValue ->
                            metadata.values
                                .map { it.toInt() }
                                .forEach { value ->
                                    addCondition(
                                        conditions,
                                        NativeQuickIndicatorData.digitCondition(
                                            report.game,
                                            spec.form,
                                            spec.series,
                                            values = setOf(value)
                                        )
                                    )
                                }
                        else ->
                            addCondition(
                                conditions,
                                NativeQuickIndicatorData.digitCondition(
                                    report.game,
                                    spec.form,
                                    spec.series
                                )
                            )
                    }
                }
        } else {
            (report.zone.minimum..report.zone.maximum).forEach { number ->
                addCondition(
                    conditions,
                    NativeQuickIndicatorData.defaultCondition(
                        report.game,
                        report.zone.key,
                        number
                    )
                )
            }
        }

        // Rows with identical values share one unique index, so digit counts are computed once per
        // distinct value rather than once per row.
        val payloadCandidates = JSONArray()
        val uniqueRows = rows.distinctBy { it.values }
        val rowToUnique = uniqueRows
            .mapIndexed { index, row -> row.values to index }
            .toMap()
        // Maps each original row index to its unique index; getValue cannot fail because every
        // row's values were keyed above.
        val rowUniqueIndices = rows.map { rowToUnique.getValue(it.values) }
        // Holds the same first 600 conditions that the loop below evaluates, so every digit
        // condition found there has a table entry.
        val rankedConditions = conditions.values.take(600)
        val uniqueRowValues = uniqueRows.map { it.values }
        // Digit occurrence counts are cached across calls while game, rows and conditions stay the same.
        val digitTable = if (report.game in setOf("fc3d", "pl3")) {
            // A cache hit needs the same game, the same ordered distinct row values and exactly
            // the same condition set.
            val cached = this.digitTable?.takeIf {
                it.game == report.game &&
                    it.values == uniqueRowValues &&
                    it.results.keys == rankedConditions.toSet()
            }
            cached ?: DigitTable(
                report.game,
                uniqueRowValues,
                rankedConditions.associateWith {
                    NativeQuickIndicatorData.digitOccurrences(uniqueRows, it)
                }
            ).also { this.digitTable = it }
        } else null
        conditions.entries.take(600).forEach { (id, condition) ->
            val digitResults = if (condition.kind == "digit-rule") {
                digitTable?.results?.getValue(condition)
                    ?: NativeQuickIndicatorData.digitOccurrences(uniqueRows, condition)
            } else null
            val generalResults =
                if (digitResults == null) {
                    NativeQuickIndicatorData.evaluateRows(rows, condition)
                } else null
            // One bit per history bar, set when the condition matched that bar.
            val bits = ByteArray((report.historyBars.size + 7) / 8)
            report.historyBars.forEachIndexed { index, bar ->
                val general = generalResults?.get(bar.sourceIndex)
                val count = digitResults?.get(rowUniqueIndices[bar.sourceIndex])
                    ?: general!!.rawHitCount
                // A general result with include false leaves that bar's bit cleared whatever its
                // count.
                if (general == null || general.include) {
                    val isHit = NativeQuickIndicatorData.matches(count, condition)
                    if (isHit) {
                        // Bits fill from the low end of each byte: bar 10 sets byte 1, mask 4.
                        bits[index / 8] = (bits[index / 8].toInt() or (1 shl (index % 8))).toByte()
                    }
                }
            }
            // Values and frequencies are sorted so equal conditions always serialize the same way.
            payloadCandidates.put(
                JSONObject()
                    .put("id", id)
                    .put("label", condition.label)
                    .put("game", condition.game)
                    .put("form", condition.form)
                    .put("series", condition.series)
                    .put("star", condition.star)
                    .put("values", JSONArray(condition.values.sorted()))
                    .put("frequencies", JSONArray(condition.frequencies.sorted()))
                    .put("zoneKey", condition.zoneKey)
                    .put("number", condition.primaryNumber)
                    .put("outcomeCount", report.historyBars.size)
                    .put("outcomeBits", Base64.getEncoder().encodeToString(bits))
            )
        }
        // Besides the window, the payload carries fixed constants: 8 minimum samples, 120 maximum
        // matches and a mini window of 5.
        val payload = JSONObject()
            .put("windowSize", window)
            .put("minimumSamples", 8)
            .put("maximumMatches", 120)
            .put("periods", JSONArray(report.historyBars.map { it.period }))
            .put("hits", JSONArray(report.historyBars.map { if (it.isHit) max(1, it.rawHitCount) else 0 }))
            .put(
                "bars",
                JSONArray(
                    report.historyBars.map {
                        JSONObject()
                            .put("start", it.start)
                            .put("end", it.end)
                            .put("isHit", it.isHit)
                            .put("magnitude", it.magnitude)
                    }
                )
            )
            .put("theoreticalProbability", report.hitProbability)
            .put("miniWindow", 5)
            .put(
                "indicators",
                JSONObject()
                    .put("ma", JSONObject().put("period", indicators.ma.firstOrNull()?.period ?: 10))
                    .put("ema", JSONObject().put("period", indicators.ema.firstOrNull()?.period ?: 20))
                    .put("boll", JSONObject().put("period", indicators.boll.period))
            )
            .put("candidates", payloadCandidates)
        return NativeChartPatternInput(payload, conditions)
    }

    /**
     * The key uses kind, zone, form, series and sorted number sets, so the same numbers in any
     * order collapse into one entry. A later duplicate replaces the stored condition but keeps its
     * original insertion position, and labels are ignored.
     */
    private fun addCondition(
        map: LinkedHashMap<String, NativeQuickIndicatorCondition>,
        condition: NativeQuickIndicatorCondition
    ) {
        val key = listOf(
            condition.kind,
            condition.zoneKey,
            condition.form,
            condition.series,
            condition.selectedNumbers.sorted().joinToString(","),
            condition.values.sorted().joinToString(","),
            condition.frequencies.sorted().joinToString(",")
        ).joinToString("|")
        map[key] = condition
    }
}
