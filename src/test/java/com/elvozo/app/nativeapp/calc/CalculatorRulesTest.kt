package com.elvozo.app.nativeapp.calc

import com.elvozo.app.nativeapp.NativeCalculatorEngine
import com.elvozo.app.nativeapp.NativeCalculatorOutputData
import com.elvozo.app.nativeapp.NativeCombinationCopyData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the calculator jobs rest on, counted by hand on small cases. */
@RunWith(RobolectricTestRunner::class)
class CalculatorRulesTest {
    private val engine = NativeCalculatorEngine()

    private fun rule(form: String, series: String, values: List<Int>, positions: List<Int> = emptyList(), frequencies: List<Int> = emptyList(), type: Int = 1) =
        JSONObject().put("form", form).put("series", series).put("type", type)
            .put("positions", JSONArray(positions)).put("values", JSONArray(values)).put("frequencies", JSONArray(frequencies))

    private fun digitCount(game: String, star: Int, vararg rules: JSONObject): Int =
        engine.digit(JSONObject().put("game", game).put("star", star).put("conditions", JSONArray(rules.toList()))).getInt("count")

    @Test
    fun digitConditions() {
        // Exactly two 1s among three digits: 3 places for the odd digit × 9 values.
        assertEquals(27, digitCount("fc3d", 3, rule("DM", "DM", listOf(1), frequencies = listOf(2))))
        // Span 0 over all three digits: the ten triples 000..999.
        assertEquals(10, digitCount("pl3", 3, rule("KD", "R3", listOf(0))))
        // Excluding sum 27 drops 999 only.
        assertEquals(999, digitCount("fc3d", 3, rule("HZ", "R3", listOf(27), type = -1)))
        // Five stars, digits 2, 4 and 5 summing to 0: the other two digits are free.
        assertEquals(100, digitCount("pl5", 5, rule("HZ", "R3", listOf(0), positions = listOf(5, 2, 4))))
        // Two conditions apply together: sum 1 over three digits (3 numbers), none of them 010.
        assertEquals(2, digitCount("fc3d", 3, rule("HZ", "R3", listOf(1)), rule("DM", "DM", listOf(1), positions = listOf(2), type = -1)))
        // The inversion holds every other number of the star.
        val id = engine.digit(JSONObject().put("game", "fc3d").put("star", 3).put("conditions", JSONArray(listOf(rule("KD", "R3", listOf(0)))))).getString("id")
        assertEquals(990, engine.invert(JSONObject().put("id", id).put("star", 3)).getInt("count"))
    }

    private fun combinations(game: String, pick: Int, vararg items: Triple<String, String, Pair<List<Int>, List<Int>>>): JSONObject =
        engine.combinations(JSONObject().put("game", game).put("playPick", pick).put("conditions", JSONArray(items.map { (zone, role, sets) ->
            JSONObject().put("zoneKey", zone).put("role", role).put("numbers", JSONArray(sets.first)).put("counts", JSONArray(sets.second))
        })))

    @Test
    fun combinationCounts() {
        // dlt: front pool 01-07 with dan 01 → C(6,4) = 15; back pool 01-03 without 03 → C(2,2) = 1.
        val dlt = combinations("dlt", 0,
            Triple("front", "pool", (1..7).toList() to listOf(0)), Triple("front", "dan", listOf(1) to listOf(0)),
            Triple("back", "pool", listOf(1, 2, 3) to listOf(0)), Triple("back", "kill", listOf(3) to listOf(0)))
        assertEquals(15L, dlt.getLong("count"))
        assertTrue(dlt.getJSONArray("ticketTexts").getString(0).startsWith("01 02 03 04 05 + 01 02"))
        // kl8 pick 5 with five of 01-10: C(10,5) = 252; with four of them: C(10,4) × C(70,1) = 14700.
        assertEquals(252L, combinations("kl8", 5, Triple("main", "condition", (1..10).toList() to listOf(5))).getLong("count"))
        assertEquals(14700L, combinations("kl8", 5, Triple("main", "condition", (1..10).toList() to listOf(4))).getLong("count"))
        // Errors come back as the engine's own messages.
        assertEquals("快乐8请至少添加一个集合个数条件", combinations("kl8", 5).getString("error"))
        val tooMany = combinations("ssq", 0, Triple("red", "condition", listOf(1, 2) to listOf(3)))
        assertFalse(tooMany.getBoolean("valid"))
        assertEquals("红球出号个数无效", tooMany.getString("error"))
    }

    @Test
    fun manualDigitsAndTicketText() {
        val parsed = NativeCalculatorOutputData.parseManualDigits("123，456;123\n789", 3)
        assertEquals(listOf("123", "456", "789"), parsed.numbers)
        assertEquals(1, parsed.duplicateCount)
        assertFalse(NativeCalculatorOutputData.parseManualDigits("123 4567", 3).valid)
        val ticket = NativeCalculatorOutputData.ticket("双色球", "复式", listOf("01 02  03 04 05 06 + 07"), ticketCount = 1)
        assertEquals("彩种：双色球\n双色球 · 复式\u30001注\u30001倍\u3000合计：2元\n01 02 03 04 05 06 + 07\n该截图总资金：2元", ticket.text())
        // A positional compound search result expands to the product of its position pools.
        val result = JSONObject().put("playName", "定位复式").put("width", 3).put("results", JSONArray()
            .put(JSONObject().put("ticketText", "定位复式：1位[012] + 2位[34] + 3位[5]")))
        assertEquals(listOf(6), NativeCalculatorOutputData.historicalExpandedCounts(result))
        assertEquals(listOf("012/34/5"), NativeCalculatorOutputData.historicalTickets(result))
    }

    @Test
    fun digitMinimumAtAPosition() {
        // The first digit 0 is the smallest of the draw in every number but 000: 100 - 1 = 99.
        assertEquals(99, digitCount("fc3d", 3, rule("DX", "DX_MIN", emptyList(), positions = listOf(1)), rule("DM", "DM", listOf(0), positions = listOf(1))))
    }

    @Test
    fun manualCombinationWithoutSeparators() {
        val parsed = NativeCombinationCopyData.parseManual("ssq", "010203040506 + 07", 0)
        assertFalse(parsed.valid)
        assertEquals("第1行第1区必须输入6个号码", parsed.error)
    }
}
