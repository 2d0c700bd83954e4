/*
 * Computes the desktop trend table (NativeDesktopTrendReport) from a settings model input and the
 * draw rows: the columns of the chosen view and form, one cell per column for each shown period
 * with its hit, text and running omission, the statistics footer and, for the push view, the
 * window of the next period. Omissions run over every row left after retiring periods, so the
 * first shown row still carries the misses of earlier draws. The model JSON it builds goes through
 * NativeDesktopTrendData.decode, the same checks the screen applies to any report.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class NativeDesktopTrendEngine(context: Context) : NativeBackgroundEngine<NativeDesktopTrendReport>(context) {
    override fun compute(input: JSONObject): NativeDesktopTrendReport = NativeDesktopTrendData.decode(model(input))

    /** One table column with the cell it gets on each used row (null: not available there). */
    private class Column(
        val key: String,
        val label: String,
        val group: String,
        val number: Int? = null,
        val position: Int? = null,
        val zone: String = "",
        val line: Boolean = false,
        val band: Int = 0,
        val lineMode: String = "ordinal",
        val cell: (Int) -> Cell?,
    )

    /**
     * repeat stays 0 unless a digit appears more than once among the picked positions, which only
     * the combined DM columns report; disappearing is set only by the push columns and the push
     * footer.
     */
    private class Cell(val hit: Boolean, val text: String = "", val repeat: Int = 0, val disappearing: Boolean = false)

    companion object {
        // Key and label pairs for the digit games; the first pair, DM, is the fallback when the
        // requested form matches none of them.
        private val digitForms = listOf("DM" to "胆码", "DX" to "大小", "DS" to "单双", "HZ" to "和值", "HW" to "合尾", "KD" to "跨度")

        // Builds the report in one pass: it normalises the rows, drops retired rows, picks the
        // columns for the view, works out each column's omissions over every used row, and then
        // emits only the newest shown rows plus a statistics footer. It throws through require or
        // IllegalArgumentException for empty history, for a non-trend view on a non-digit game, or
        // for an unknown view.
        internal fun model(input: JSONObject): JSONObject {
            val game = input.getString("game")
            val view = input.getString("view")
            val zones = NativeOmissionData.zonesForGame(game)
            // Rows of the official games without named zones get them split from the values.
            val all = input.getJSONArray("rows").let { array -> List(array.length()) { row(array.getJSONObject(it)) } }.map { row ->
                if (row.zones.isNotEmpty() || NativeDesktopTrendData.isDigit(game)) row
                else row.copy(zones = zones.associate { it.key to row.values.drop(it.offset).take(it.drawCount) })
            }
            // Retired rows are dropped from the end of the list, and a negative value counts as 0:
            // with 100 rows and retired 3, used holds the first 97.
            val used = all.dropLast(input.optInt("retired").coerceAtLeast(0))
            require(used.isNotEmpty()) { "当前彩种暂无开奖历史" }
            // shown is clamped to the used rows: periods 50 with 30 used rows gives 30, and
            // periods 0 gives 1.
            val shown = input.getInt("periods").coerceIn(1, used.size)
            val digit = NativeDesktopTrendData.isDigit(game)
            // Non-digit games only get the trend view; span, difference and push need the
            // positional digits.
            require(digit || view == "trend") { "该彩种只支持综合走势" }
            // A personal lottery may draw fewer digits than its template game (4 of pl5's 5).
            val width = input.optJSONObject("customLotteryProfile")?.optInt("star")?.takeIf { it > 0 }
                ?: if (digit) NativeSupplementaryChartData.widthForGame(game) else 0
            // Positions are deduplicated, stripped of indexes outside the width, and sorted; if
            // none remain, every position is used. With width 3, [2, 2, 5] becomes [2] and [7]
            // becomes [0, 1, 2]. Non-digit games have width 0, so their list stays empty.
            val positions = input.getJSONArray("positions").let { a -> List(a.length()) { a.getInt(it) } }
                .distinct().filter { it in 0 until width }.sorted().ifEmpty { (0 until width).toList() }
            // Only the first width values of each row are read as digits, so a longer draw
            // contributes nothing past that width.
            val digits = if (digit) used.map { row -> row.values.take(width).map(String::toInt) } else emptyList()
            // Non-digit games offer one form per zone, and the first zone's key is replaced by DM.
            val forms = if (digit) digitForms else zones.mapIndexed { index, zone -> (if (index == 0) "DM" else zone.key) to zone.name }
            // An unknown or stale form falls back to the first offered form rather than failing.
            val form = input.getString("form").takeIf { key -> forms.any { it.first == key } } ?: forms.first().first
            var future: JSONObject? = null
            var footer: List<Pair<String, (Int, Column) -> Cell>>? = null
            val columns = when {
                // The DM form of a non-digit game matches no zone key unless a zone is itself
                // named DM, so it falls back to the first zone.
                !digit -> lottoColumns(used, zones.firstOrNull { it.key == form } ?: zones.first())
                view == "trend" -> digitTrendColumns(digits, positions, width, form)
                // The span view compares exactly two positions; with fewer than two selected it
                // uses positions 0 and 1.
                view == "span" -> spanColumns(digits, positions.take(2).let { if (it.size == 2) it else listOf(0, 1) })
                view == "difference" -> differenceColumns(digits, positions, width)
                view == "push" -> {
                    val mode = input.getString("pushMode")
                    val target = input.getInt("pushDigit").coerceIn(0, 9)
                    // The report covers every used row, and the window and disappearing digits it
                    // returns feed both the future block and the footer built below.
                    val report = NativeSupplementaryChartData.pushReport(used, game, positions, mode, target, used.size, width)
                    // The latest window is made of the newest currentWindowSize rows.
                    val counts = IntArray(10).also { counts ->
                        digits.takeLast(report.currentWindowSize).forEach { row -> report.positions.forEach { counts[row[it]]++ } }
                    }.toList()
                    // The future block counts each digit at the report's positions across the
                    // newest window rows. For example, with a window of 2, positions [0, 1] and
                    // rows [1, 2] and [2, 5], the counts are 1→1, 2→2 and 5→1, and the triggers
                    // are [1, 2, 5].
                    future = JSONObject().put("modeLabel", NativeDesktopTrendData.pushModeLabel(mode)).put("targetDigit", target)
                        .put("windowSize", report.currentWindowSize).put("counts", JSONArray(counts))
                        .put("triggers", JSONArray(counts.indices.filter { counts[it] > 0 }))
                        .put("disappearing", JSONArray(report.currentDisappearing))
                    // For push, the default statistics are replaced by a single footer row that
                    // projects the latest window onto each column.
                    footer = listOf("计算未来" to { _: Int, column: Column ->
                        when {
                            // push:count columns are always built with number set to their digit,
                            // so the non-null assertion holds for them.
                            column.key.startsWith("push:count:") -> column.number!!.let { d ->
                                Cell(counts[d] > 0, counts[d].toString(), disappearing = d in report.currentDisappearing)
                            }
                            // The window column shows the size of the window, and every positional
                            // column gets an empty cell.
                            column.key == "push:stats" -> Cell(false, "${report.currentWindowSize}期")
                            else -> Cell(false)
                        }
                    })
                    // The when branch yields these columns, while future and footer have already
                    // been assigned above as side effects.
                    pushColumns(report, digits, width)
                }
                else -> throw IllegalArgumentException("未知走势视图：$view")
            }
            // Omissions run over all used rows, not just the shown ones, so the first shown row
            // carries misses from earlier rows.
            val omissions = columns.map { column -> omissionsOf(used.indices.map(column.cell)) }
            // Index of the oldest shown row: with 30 used rows and 20 shown, rows 10 through 29
            // are emitted.
            val firstShown = used.size - shown
            val statistics = footer ?: listOf<Pair<String, (Int, Column) -> Cell>>(
                "出现次数" to { index, column -> Cell(false, shownCells(column, firstShown, used.size).count { it?.hit == true }.toString()) },
                "平均遗漏" to { index, column ->
                    val hits = shownCells(column, firstShown, used.size).count { it?.hit == true }
                    // Integer average of the gaps between hits: with 20 shown rows and 4 hits, (20
                    // - 4) / 5 gives 3.
                    Cell(false, ((shown - hits) / (hits + 1)).toString())
                },
                "最大遗漏" to { index, _ -> Cell(false, (omissions[index].subList(firstShown, used.size).filterNotNull().maxOrNull() ?: 0).toString()) },
                "最大连出" to { _, column -> Cell(false, longestRun(shownCells(column, firstShown, used.size)).toString()) },
            )
            // The column maxMiss covers every used row, while the 最大遗漏 statistic covers only the
            // shown rows, so the two can differ.
            return JSONObject()
                .put("game", game).put("view", view).put("form", form).put("sourceCount", used.size)
                .put("options", JSONObject().put("forms", JSONArray(forms.map { JSONObject().put("key", it.first).put("name", it.second) })))
                .put("columns", JSONArray(columns.mapIndexed { index, column ->
                    JSONObject().put("key", column.key).put("label", column.label).put("group", column.group)
                        .put("number", column.number ?: JSONObject.NULL).put("position", column.position ?: JSONObject.NULL)
                        .put("zone", column.zone).put("line", column.line).put("band", column.band).put("lineMode", column.lineMode)
                        .put("stats", JSONObject().put("maxMiss", omissions[index].filterNotNull().maxOrNull() ?: 0))
                }))
                .put("rows", JSONArray((firstShown until used.size).map { rowIndex ->
                    val row = used[rowIndex]
                    // rowIndex indexes into used, so each emitted cell lines up with its omission
                    // computed over the full history.
                    JSONObject().put("period", row.period).put("date", row.date)
                        .put("draw", JSONArray(row.values.map(String::toInt)))
                        .put("zones", JSONObject(row.zones.mapValues { (_, values) -> JSONArray(values.map(String::toInt)) }))
                        .put("cells", JSONArray(columns.mapIndexed { index, column -> cell(column.cell(rowIndex), omissions[index][rowIndex]) }))
                }))
                .put("statistics", JSONArray(statistics.map { (label, build) ->
                    JSONObject().put("label", label).put("cells", JSONArray(columns.mapIndexed { index, column -> cell(build(index, column), null) }))
                }))
                .apply { future?.let { put("future", it) } }
        }

        /** Values as drawn; lotto rows get their zone lists split from the flat values. */
        private fun row(item: JSONObject): NativeDrawRow {
            // Values are parsed as ints and stored as strings, so a non-integer value fails here
            // with a JSONException.
            val values = item.getJSONArray("values").let { a -> List(a.length()) { a.getInt(it).toString() } }
            // Zones are optional, and each zone key keeps its own int-parsed list.
            val zones = item.optJSONObject("zones")?.let { z -> z.keys().asSequence().associateWith { key -> z.getJSONArray(key).let { a -> List(a.length()) { a.getInt(it).toString() } } } }
            // A row without zones gets an empty map, which model then fills by slicing the flat
            // values for non-digit games.
            return NativeDrawRow(item.getString("period"), item.getString("date"), values, zones.orEmpty())
        }

        // Builds one column per number in the zone's range; a cell is a hit when that number is
        // among the row's drawn numbers.
        private fun lottoColumns(rows: List<NativeDrawRow>, zone: NativeOmissionZone): List<Column> {
            // Uses the named zone list when the row has one; otherwise it slices the flat values
            // by the zone's offset and draw count.
            val drawn = rows.map { row -> (row.zones[zone.key] ?: row.values.drop(zone.offset).take(zone.drawCount)).map(String::toInt).toSet() }
            // The small zone (one or two balls) is traced with lines; a main zone is not.
            val traced = zone.drawCount <= 2
            // Labels are zero-padded to two digits, so 7 becomes "07".
            return (zone.minimum..zone.maximum).map { number ->
                val label = "%02d".format(number)
                Column("${zone.key}:$number", label, zone.name, number = number, zone = zone.key, line = traced) { index ->
                    Cell(number in drawn[index], if (number in drawn[index]) label else "")
                }
            }
        }

        // Each form yields its own column set over the selected positions: per-position digits
        // plus combined digits, a size or parity ratio, sums, sum tails, or spans.
        private fun digitTrendColumns(digits: List<List<Int>>, positions: List<Int>, width: Int, form: String): List<Column> {
            val names = positionNames(width)
            // pick returns the row's digits at the selected positions, in position order.
            fun pick(index: Int) = positions.map { digits[index][it] }
            return when (form) {
                "DM" -> positions.flatMap { position ->
                    (0..9).map { n ->
                        Column("dm:$position:$n", "$n", names[position], number = n, position = position, line = true, band = position + 1) { index ->
                            Cell(digits[index][position] == n, if (digits[index][position] == n) "$n" else "")
                        }
                    }
                } + (0..9).map { n ->
                    Column("dm:$n", "$n", "胆码", number = n) { index ->
                        val times = pick(index).count { it == n }
                        // For picks [3, 3, 7], the column for 3 is a hit with repeat 2, and the
                        // column for 7 is a hit with repeat 0.
                        Cell(times > 0, if (times > 0) "$n" else "", repeat = if (times > 1) times else 0)
                    }
                }
                "DX", "DS" -> {
                    val (first, second) = if (form == "DX") "大" to "小" else "单" to "双"
                    // Under DX a digit is big when it is 5 or more; under DS it is odd.
                    val test: (Int) -> Boolean = if (form == "DX") { d -> d >= 5 } else { d -> d % 2 == 1 }
                    positions.flatMap { position ->
                        listOf(first to true, second to false).map { (label, side) ->
                            Column("${form.lowercase()}:$position:$label", label, names[position], position = position, line = true, band = position + 1) { index ->
                                val hit = test(digits[index][position]) == side
                                Cell(hit, if (hit) label else "")
                            }
                        }
                    } + (positions.size downTo 0).map { count ->
                        val label = "$count:${positions.size - count}"
                        // Ratio columns run from all positions matching down to none. With three
                        // positions the labels are 3:0, 2:1, 1:2 and 0:3, and digits 6, 2, 8 under
                        // DX hit 2:1.
                        Column("${form.lowercase()}:ratio:$count", label, "$first$second" + "比", line = true) { index ->
                            val hit = pick(index).count(test) == count
                            Cell(hit, if (hit) label else "")
                        }
                    }
                }
                "HZ" -> (0..9 * positions.size).map { n ->
                    Column("hz:$n", "$n", "和值", number = n, line = true) { index -> Cell(pick(index).sum() == n, if (pick(index).sum() == n) "$n" else "") }
                }
                "HW" -> (0..9).map { n ->
                    Column("hw:$n", "$n", "合尾", number = n, line = true) { index -> Cell(pick(index).sum() % 10 == n, if (pick(index).sum() % 10 == n) "$n" else "") }
                }
                else -> (0..9).map { n ->
                    Column("kd:$n", "$n", "跨度", number = n, line = true) { index ->
                        val span = pick(index).max() - pick(index).min()
                        Cell(span == n, if (span == n) "$n" else "")
                    }
                }
            }
        }

        private fun spanColumns(digits: List<List<Int>>, pair: List<Int>): List<Column> {
            // Absolute difference of the two chosen digits: 7 and 2 give 5, which hits span 5 and
            // 单跨 but not 连号.
            fun span(index: Int) = abs(digits[index][pair[0]] - digits[index][pair[1]])
            return (0..9).map { n ->
                Column("span:$n", "$n", "跨度", number = n, line = true) { index -> Cell(span(index) == n, if (span(index) == n) "$n" else "") }
            } + listOf("双跨" to 0, "单跨" to 1).map { (label, parity) ->
                Column("span:parity:$parity", label, "单双跨", line = true) { index -> Cell(span(index) % 2 == parity, if (span(index) % 2 == parity) label else "") }
            } + Column("span:run", "连号", "连号") { index -> Cell(span(index) == 1, if (span(index) == 1) "连" else "") }
        }

        // Compares each position with the same position in the previous used row, so each row
        // depends on the row before it.
        private fun differenceColumns(digits: List<List<Int>>, positions: List<Int>, width: Int): List<Column> {
            val names = positionNames(width)
            return positions.flatMap { position ->
                (0..9).map { n ->
                    Column("diff:$position:$n", "$n", "${names[position]}差", number = n, position = position, line = true, band = position + 1) { index ->
                        // The first row has no earlier draw to subtract.
                        if (index == 0) null else abs(digits[index][position] - digits[index - 1][position]).let { Cell(it == n, if (it == n) "$n" else "") }
                    }
                }
            }
        }

        // Push points are looked up by the used-row index, the same index as digits, so each
        // column reads the point for its row.
        private fun pushColumns(report: NativePushReport, digits: List<List<Int>>, width: Int): List<Column> {
            val points = report.rows
            val names = positionNames(width)
            return (0..9).map { d ->
                Column("push:count:$d", "$d", "胆推动", number = d) { index ->
                    val point = points[index]
                    // Rows before the first full window are not tracked.
                    if (!point.trackable) null
                    else Cell(point.qualified && point.counts[d] > 0, if (point.qualified) point.counts[d].toString() else "", disappearing = d in point.disappearing)
                }
            } + Column("push:stats", "窗口", "推动") { index ->
                val point = points[index]
                // The window cell's hit follows hasSignal, while its text appears only when the
                // point is qualified.
                if (!point.trackable) null else Cell(point.hasSignal, if (point.qualified) "${point.windowSize}期" else "")
            } + report.positions.flatMap { position ->
                (0..9).map { n ->
                    Column("push:$position:$n", "$n", names[position], number = n, position = position, line = true, band = position + 1) { index ->
                        Cell(digits[index][position] == n, if (digits[index][position] == n) "$n" else "")
                    }
                }
            }
        }

        // Widths 3 to 5 get place names; any other width gets numbered positions.
        private fun positionNames(width: Int) = when (width) {
            3 -> listOf("百位", "十位", "个位")
            4 -> listOf("千位", "百位", "十位", "个位")
            5 -> listOf("万位", "千位", "百位", "十位", "个位")
            else -> (1..width).map { "第${it}位" }
        }

        /** Running misses since the column's last hit; null where the cell is not available. */
        private fun omissionsOf(cells: List<Cell?>): List<Int?> {
            // run carries across rows. A hit resets it to 0, a miss adds 1, and an unavailable
            // cell yields null without touching it, so hit, miss, null, miss gives 0, 1, null, 2.
            var run = 0
            return cells.map { cell ->
                cell?.let { run = if (it.hit) 0 else run + 1; run }
            }
        }

        private fun shownCells(column: Column, from: Int, to: Int) = (from until to).map(column.cell)

        private fun longestRun(cells: List<Cell?>): Int {
            var best = 0
            var run = 0
            // An unavailable cell breaks a run just as a miss does: hit, hit, null, hit gives 2.
            cells.forEach { run = if (it?.hit == true) run + 1 else 0; best = maxOf(best, run) }
            return best
        }

        // An omission is written only for available misses; hits and unavailable cells get null,
        // and an unavailable cell is also written as a miss with empty text.
        private fun cell(cell: Cell?, omission: Int?): JSONObject = JSONObject()
            .put("hit", cell?.hit == true).put("text", cell?.text.orEmpty())
            .put("omission", if (cell == null || cell.hit) JSONObject.NULL else omission ?: JSONObject.NULL)
            .put("available", cell != null).put("repeat", cell?.repeat ?: 0).put("disappearing", cell?.disappearing == true)
    }
}
