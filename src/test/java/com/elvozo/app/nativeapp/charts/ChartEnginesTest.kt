/*
 * Checks the desktop trend, graphic and personal-model engines on tiny hand-made draw sets. Draws
 * are built as JSON rows and passed to each engine's model function. The trend output is decoded
 * into a report whose rows, columns, cells and statistics are compared with hand-worked counts.
 * The graphic and model engines are read directly from their JSON output.
 */
package com.elvozo.app.nativeapp.charts

import android.app.Application
import com.elvozo.app.nativeapp.NativeDesktopGraphicEngine
import com.elvozo.app.nativeapp.NativeDesktopTrendData
import com.elvozo.app.nativeapp.NativeDesktopTrendEngine
import com.elvozo.app.nativeapp.NativeDesktopTrendSettings
import com.elvozo.app.nativeapp.NativeLotteryModelEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the chart engines, on draws small enough to count by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChartEnginesTest {
    /**
     * Each draw string is split on spaces. A part of 3 or 5 characters becomes one value per
     * digit, and any other part becomes one integer, so "123" gives 1, 2, 3. Periods run upward
     * from 2025001, dated from 2025-01-01.
     */
    private fun rows(vararg draws: String) = JSONArray(draws.mapIndexed { index, draw ->
        JSONObject().put("period", "2025%03d".format(index + 1)).put("date", "2025-01-%02d".format(index + 1))
            .put("values", JSONArray(draw.split(" ").flatMap { part -> if (part.length == 3 || part.length == 5) part.map { it - '0' } else listOf(part.toInt()) }))
    })

    /**
     * Adds the rows to the settings' model input, runs the trend engine and decodes its JSON into
     * a report.
     */
    private fun trend(settings: NativeDesktopTrendSettings, rows: JSONArray) =
        NativeDesktopTrendData.decode(NativeDesktopTrendEngine.model(settings.modelInput().put("rows", rows)))

    @Test
    fun trendCellsCarryHitsOmissionsRepeatsAndStatistics() {
        val report = trend(NativeDesktopTrendSettings(game = "fc3d", periods = 4), rows("123", "145", "678", "111"))
        val hundredsOne = report.columns.indexOfFirst { it.key == "dm:0:1" }
        // The hundreds digits are 1, 1, 6 and 1, so only the third draw misses.
        assertEquals(listOf(true, true, false, true), report.rows.map { it.cells[hundredsOne].hit })
        // The third row is the first and only miss so far.
        assertEquals(1, report.rows[2].cells[hundredsOne].omission)
        val danOne = report.columns.indexOfFirst { it.key == "dm:1" }
        // 111 holds the digit 1 three times.
        assertEquals(3, report.rows[3].cells[danOne].repeat)
        // The first statistic, 3, matches the three hits out of four.
        assertEquals(listOf("3", "0", "1", "2"), report.statistics.map { it.cells[hundredsOne].text })

        // Retiring the last period and showing two keeps the earlier misses in the omission.
        val retired = trend(NativeDesktopTrendSettings(game = "fc3d", periods = 2, retired = 1), rows("123", "145", "678", "111"))
        assertEquals(listOf("2025002", "2025003"), retired.rows.map { it.period })
        // sourceCount counts the three rows left after the last one is retired.
        assertEquals(3, retired.sourceCount)
        assertEquals(1, retired.rows[1].cells[retired.columns.indexOfFirst { it.key == "dm:0:1" }].omission)
    }

    @Test
    fun spanDifferenceAndLottoZonesFollowTheirRules() {
        val span = trend(NativeDesktopTrendSettings(game = "fc3d", view = "span", periods = 3, spanPositions = listOf(0, 2)), rows("193", "505", "214"))
        // Span over positions 0 and 2: 193 gives |1−3| = 2, 505 gives 0, and 214 gives |2−4| = 2.
        assertEquals(listOf(2, 0, 2), span.rows.map { row -> span.columns.indices.first { row.cells[it].hit && span.columns[it].key.startsWith("span:") && span.columns[it].number != null }.let { span.columns[it].number } })
        val difference = trend(NativeDesktopTrendSettings(game = "fc3d", view = "difference", periods = 2), rows("193", "505"))
        // The first row has no earlier draw to subtract from, so none of its cells is available.
        assertFalse(difference.rows[0].cells.any { it.available })
        // From 193 to 505, position 1 goes from 9 to 0, a difference of 9; positions 0 and 2
        // differ by 4 and 2.
        assertTrue(difference.rows[1].cells[difference.columns.indexOfFirst { it.key == "diff:1:9" }].hit)
        val blue = trend(NativeDesktopTrendSettings(game = "ssq", form = "blue", periods = 2),
            JSONArray(listOf(JSONObject().put("period", "2025001").put("date", "2025-01-02").put("values", JSONArray(listOf(3, 5, 13, 20, 21, 30, 3))),
                JSONObject().put("period", "2025002").put("date", "2025-01-05").put("values", JSONArray(listOf(1, 2, 3, 4, 5, 6, 16))))))
        // The blue form has one column for each blue number from 1 to 16.
        assertEquals(16, blue.columns.size)
        // The seventh value of each row is the blue: 3, then 16.
        assertEquals(listOf(3, 16), blue.rows.map { row -> blue.columns[row.cells.indexOfFirst { it.hit }].number })
        assertEquals(listOf(3), blue.rows[0].zones["blue"])
    }

    @Test
    fun pushViewPredictsFromTheLatestWindow() {
        val report = trend(NativeDesktopTrendSettings(game = "fc3d", view = "push", pushMode = "3", pushDigit = 9, periods = 4), rows("012", "345", "678", "901"))
        val future = report.future!!
        // The window of the next period is the last three draws: 345, 678 and 901.
        assertEquals(3, future.windowSize)
        // Across 345, 678 and 901, every digit appears once except 2.
        assertEquals(listOf(1, 1, 0, 1, 1, 1, 1, 1, 1, 1), future.counts)
        // These are the digits present in that window, so 2 is left out.
        assertEquals(listOf(0, 1, 3, 4, 5, 6, 7, 8, 9), future.triggers)
        assertEquals(listOf(3, 4, 5), future.disappearing)
        assertEquals(listOf("计算未来"), report.statistics.map { it.label })
        // The first three draws have no full window before them.
        assertEquals(listOf(false, false, false, true), report.rows.map { it.cells[report.columns.indexOfFirst { c -> c.key == "push:count:0" }].available })
    }

    @Test
    fun relationGraphUsesTheTheoreticalFullSet() {
        val number = NativeDesktopGraphicEngine.model(JSONObject().put("game", "fc3d").put("kind", "relation").put("mode", "number").put("numbers", "258")
            .put("focusKey", "").put("detailKey", "").put("variants", JSONObject()))
        // The full set is every three-digit number from 000 to 999.
        assertEquals(1000, number.getInt("size"))
        val rows = number.getJSONObject("details").getJSONArray("rows").let { a -> List(a.length()) { a.getJSONObject(it) } }
            .associateBy { it.getJSONObject("feature").getString("name") }
        assertEquals(1.0, rows.getValue("组六").getDouble("conditional"), 0.0)
        // Worked: 258 is one of 10·9·8 = 720 numbers with three distinct digits.
        assertEquals(1.0 / 720, rows.getValue("组六").getDouble("reverse"), 1e-12)
        // 2+5+8 = 15 ends in 5, as do 100 of the 1000 numbers, giving 0.01.
        assertEquals(0.01, rows.getValue("和尾5").getDouble("reverse"), 1e-12)
        // 258 has no repeated digit, so no 组三 row appears.
        assertFalse("组三" in rows)

        val shape = NativeDesktopGraphicEngine.model(JSONObject().put("game", "fc3d").put("kind", "relation").put("mode", "set").put("numbers", "112,223")
            .put("focusKey", "shape:组三").put("detailKey", "").put("variants", JSONObject()))
        val spanOne = shape.getJSONObject("details").getJSONArray("rows").let { a -> List(a.length()) { a.getJSONObject(it) } }
            .first { it.getJSONObject("feature").getString("name") == "跨度1" }
        // 组三 numbers with span 1 are {a,a,a±1} in three orders: 54 of the 270; and every span-1 number is a 组三.
        assertEquals(54, spanOne.getInt("intersection"))
        // Worked: there are 10·9·3 = 270 组三 numbers, and 54/270 = 0.2.
        assertEquals(0.2, spanOne.getDouble("conditional"), 1e-12)
        assertEquals(1.0, spanOne.getDouble("reverse"), 1e-12)
        // Both 112 and 223 have span 1.
        assertEquals(1.0, spanOne.getDouble("selected"), 0.0)
    }

    @Test
    fun atlasAndPartitionCountTheRecentDraws() {
        val atlas = NativeDesktopGraphicEngine.model(JSONObject().put("game", "fc3d").put("kind", "atlas").put("mode", "number").put("numbers", "258")
            .put("focusKey", "").put("detailKey", "").put("variants", JSONObject()).put("rows", rows("123", "145", "678")))
        val nodes = atlas.getJSONArray("nodes").let { a -> List(a.length()) { a.getJSONObject(it) } }.associateBy { it.getString("name") }
        // The hundreds digit 1 came in 123 and 145 and missed in 678, one period ago.
        assertEquals(2, nodes.getValue("百1").getInt("count"))
        assertEquals(1, nodes.getValue("百1").getInt("omission"))
        assertEquals(0, nodes.getValue("百6").getInt("category"))
        // The meta period is that of the latest row.
        assertEquals("2025003", atlas.getJSONObject("meta").getString("period"))

        val kl8 = JSONArray((1..3).map { day ->
            JSONObject().put("period", "202500$day").put("date", "2025-01-0$day").put("values", JSONArray((day..day + 19).toList()))
        })
        // Three KL8 draws of 20 consecutive numbers: 1–20, 2–21 and 3–22. periodCount 10 asks for
        // more draws than are given.
        val partition = NativeDesktopGraphicEngine.model(JSONObject().put("game", "kl8").put("kind", "partition").put("periodCount", 10).put("rows", kl8))
        // 3..20 came in all three draws, 2 and 21 in two, so they lead; ties go to the smaller number.
        assertEquals((2..21).toList(), partition.getJSONObject("simulation").getJSONArray("values").let { a -> List(a.length(), a::getInt) })
        // The simulation targets the period after the last draw, 2025003.
        assertEquals("2025004", partition.getJSONObject("simulation").getString("period"))
    }

    @Test
    fun personalModelRecommendsFrequentValuesAndReplaysThem() {
        // One positional zone of three ordered digits from 0 to 9, with periods starting at 100.
        fun input(draws: List<List<Int>>) = JSONObject().put("action", "custom-recommend")
            .put("lottery", JSONObject().put("structure", "positional").put("zones", JSONArray(listOf(
                JSONObject().put("name", "号码").put("min", 0).put("max", 9).put("drawCount", 3).put("orderMatters", true)))))
            .put("rows", JSONArray(draws.mapIndexed { index, draw -> JSONObject().put("period", "${100 + index}").put("date", "").put("zones", JSONArray(listOf(JSONArray(draw)))) }))
        // Nine identical draws leave the model not ready; the twelve below make it ready.
        assertFalse(NativeLotteryModelEngine.model(input(List(9) { listOf(1, 2, 3) })).getBoolean("ready"))
        val model = NativeLotteryModelEngine.model(input(List(11) { listOf(1, 2, 3) } + listOf(listOf(4, 5, 6))))
        assertTrue(model.getBoolean("ready"))
        // The twelve draws run from period 100 to 111, and the source is the latest one.
        assertEquals("111", model.getString("sourcePeriod"))
        // 1 2 3 came in eleven of the twelve draws and is what each position recommends.
        assertEquals(listOf(1, 2, 3), model.getJSONArray("zones").getJSONObject(0).getJSONArray("values").let { a -> List(a.length(), a::getInt) })
        // Two draws are replayed: the first (1 2 3) matches its recommendation, the last (4 5 6) does not.
        assertEquals(2, model.getInt("tested"))
        assertEquals(1, model.getInt("hits"))
    }
}
