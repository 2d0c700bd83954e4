/*
 * Parses and validates typed lottery numbers. Each failure throws `IllegalArgumentException`
 * through `require`, carrying a message for the user. `verdict` packages a lookup result as JSON.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

/** Pure query parsing. */
object NativeCalculatorResultQuery {
    /**
     * Matches one- or two-digit numbers separated by whitespace, ASCII or full-width commas, or
     * the ideographic comma. A zone with any other text parses as empty and then fails the count
     * check.
     */
    private val regionNumbers = Regex("[0-9]{1,2}(?:[\\s,，、]+[0-9]{1,2})*")
    private val regionSeparators = Regex("[\\s,，、]+")
    private val zoneSeparator = Regex("\\s*[+＋]\\s*")

    /** 固定位数的数字号码。 */
    fun digit(input: String, width: Int): String {
        val value = input.trim()
        // Surrounding spaces are trimmed first. For example, " 0123 " passes for width 4, but
        // "12a4" fails.
        require(value.length == width && value.all { it in '0'..'9' }) { "请输入完整 ${width} 位数字" }
        return value
    }

    /** 按各区域的号码范围和数量校验号码组合。 */
    fun combination(
        input: String,
        regions: List<NativeCombinationRegion>,
        picks: List<Int>,
    ): List<List<Int>> {
        val zones = input.trim().split(zoneSeparator).map { zone ->
            if (regionNumbers.matches(zone)) zone.split(regionSeparators).map(String::toInt)
            else emptyList()
        }.let { parsed ->
            if (parsed.size == 1 && regions.size == 2 && parsed.single().size == picks.sum()) {
                listOf(parsed.single().take(picks[0]), parsed.single().drop(picks[0]))
            } else parsed
        }
        val valid = zones.size == regions.size && regions.indices.all { region ->
            val numbers = zones[region]
            // Range bounds are inclusive.
            numbers.size == picks[region] && numbers.distinct().size == numbers.size &&
                numbers.all { it in regions[region].start..regions[region].end }
        }
        require(valid) {
            "请输入${regions.indices.joinToString(" + ") { "${regions[it].label}${picks[it]}个" }}，每区号码不能重复，且须在有效范围内"
        }
        // Each zone is sorted and the zone order is kept, so "5 3 1" becomes [1, 3, 5].
        return zones.map(List<Int>::sorted)
    }

    fun verdict(number: String, found: Boolean): JSONObject = JSONObject().apply {
        // Always true here. Invalid input fails earlier, in the parsers.
        put("valid", true)
        put("number", number)
        put("found", found)
    }
}
