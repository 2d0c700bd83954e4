/*
 * Holds the fixed catalogue of number-pick games and their zones, plus helpers that parse user
 * text into zone numbers, print number lists, read matrix options from JSON and group count
 * strings. The export helpers reuse formatNumbers and formatCount.
 */
package com.elvozo.app.nativeapp

import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

object NativeRotationMatrixData {
    val games = listOf(
        NativeRotationMatrixGame("kl8", "快乐8", listOf(NativeRotationMatrixZone("main", "选号区", 1, 80, 6))),
        NativeRotationMatrixGame("ssq", "双色球", listOf(
            NativeRotationMatrixZone("red", "红球", 1, 33, 6),
            NativeRotationMatrixZone("blue", "蓝球", 1, 16, 1)
        )),
        NativeRotationMatrixGame("dlt", "大乐透", listOf(
            NativeRotationMatrixZone("front", "前区", 1, 35, 5),
            NativeRotationMatrixZone("back", "后区", 1, 12, 2)
        ))
    )

    /**
     * Unknown keys fall back to the first game instead of failing.
     */
    fun game(key: String): NativeRotationMatrixGame = games.firstOrNull { it.key == key } ?: games.first()

    private val numberPattern = Regex("\\d+")

    /**
     * Digit runs too long for an Int are dropped, as are out-of-range values, so "3, 07, 3 99" in
     * a 1..33 zone gives [3, 7].
     */
    fun parseNumbers(text: String, zone: NativeRotationMatrixZone): List<Int> =
        numberPattern.findAll(text)
            .mapNotNull { match -> match.value.toIntOrNull() ?: return@mapNotNull null }
            .filter { it in zone.minimum..zone.maximum }
            .distinct()
            .sorted()
            .toList()

    /**
     * Values under 10 get a leading zero, so [12, 7] prints "07 12".
     */
    fun formatNumbers(numbers: Iterable<Int>): String =
        numbers.toList()
            .sorted()
            .joinToString(" ") { number -> number.toString().padStart(if (number < 10) 2 else 0, '0') }

    fun option(json: JSONObject): NativeRotationMatrixOption? {
        val n = json.optInt("n", 0)
        val zj = json.optInt("zj", 0)
        val bj = json.optInt("bj", 0)
        // If n, zj or bj is missing or below 1, the whole option is rejected.
        if (n < 1 || zj < 1 || bj < 1) return null
        return NativeRotationMatrixOption(
            n,
            zj,
            bj,
            if (json.has("countText")) json.optString("countText") else json.optLong("count", 0L).toString(),
            json.optBoolean("full", false)
        )
    }

    /**
     * Non-numeric text is returned unchanged, while 1234567 becomes "1,234,567".
     */
    fun formatCount(value: String): String = value.toLongOrNull()?.let {
        NumberFormat.getIntegerInstance(Locale.CHINA).format(it)
    } ?: value
}
