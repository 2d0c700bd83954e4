/*
 * Splits text into lines, reads one- or two-digit numbers from each line into a group checked
 * against a zone's range, then combines the valid groups. zonesForGame supplies the zone,
 * calculate calls parseGroup for each line, and format renders the result.
 */
package com.elvozo.app.nativeapp

object NativeNumberSetData {
    /**
     * Longer digit runs split into two-digit tokens, so "123" reads as 12 and 3.
     */
    private val tokenPattern = Regex("[0-9]{1,2}")

    /**
     * Unknown game codes give an empty list.
     */
    fun zonesForGame(game: String): List<NativeNumberSetZone> = when (game) {
        "ssq" -> listOf(
            NativeNumberSetZone("red", "红球", 1, 33),
            NativeNumberSetZone("blue", "蓝球", 1, 16),
        )
        "dlt" -> listOf(
            NativeNumberSetZone("front", "前区", 1, 35),
            NativeNumberSetZone("back", "后区", 1, 12),
        )
        "kl8" -> listOf(
            NativeNumberSetZone("main", "选号区", 1, 80),
        )
        "pl3", "pl5", "fc3d" -> listOf(
            NativeNumberSetZone("main", "号码", 0, 9),
        )
        else -> emptyList()
    }

    fun parseGroup(text: String, zone: NativeNumberSetZone, line: Int = 1): NativeNumberGroup {
        // For zone 1..33 and text "5 40 5", valid is [5] and invalid is [40], so the group is
        // invalid.
        val valid = tokenPattern.findAll(text)
            .map { it.value.toInt() }
            .filter { it in zone.minimum..zone.maximum }
            .distinct()
            .sorted()
            .toList()
        val invalid = tokenPattern.findAll(text)
            .map { it.value.toInt() }
            .filter { it !in zone.minimum..zone.maximum }
            .distinct()
            .sorted()
            .toList()
        // Out-of-range numbers take priority over the empty-input message.
        val status = when {
            invalid.isNotEmpty() ->
                "号码超出${format(zone.minimum)}至${format(zone.maximum)}范围"
            valid.isEmpty() -> "请输入条件号码"
            else -> ""
        }
        return NativeNumberGroup(
            line = line,
            numbers = valid,
            invalidNumbers = invalid,
            valid = valid.isNotEmpty() && invalid.isEmpty(),
            status = status,
        )
    }

    fun calculate(
        text: String,
        zone: NativeNumberSetZone,
        operation: NativeNumberSetOperation,
    ): NativeNumberSetResult {
        // Lines are numbered from 1; a blank line yields an invalid group.
        val groups = text.split(Regex("\\r?\\n")).mapIndexed { index, line ->
            parseGroup(line, zone, index + 1)
        }
        val valid = groups.filter { it.valid }
        val invalid = groups.filterNot { it.valid }
        // With fewer than two valid groups no operation runs and numbers stays empty.
        if (valid.size < 2) {
            return NativeNumberSetResult(operation, valid, emptyList(), invalid, "请至少输入两组有效号码")
        }
        val result = when (operation) {
            NativeNumberSetOperation.UNION -> valid.flatMap { it.numbers }.distinct().sorted()
            // Keeps the first group's numbers that appear in no later group, already sorted by
            // parseGroup.
            NativeNumberSetOperation.DIFFERENCE ->
                valid.first().numbers.filter { number -> valid.drop(1).all { number !in it.numbers } }
            NativeNumberSetOperation.INTERSECTION ->
                valid.first().numbers.filter { number -> valid.drop(1).all { number in it.numbers } }
            NativeNumberSetOperation.UNIQUE ->
                valid.flatMap { it.numbers }.distinct().sorted()
        }
        return NativeNumberSetResult(operation, valid, result, invalid)
    }

    fun format(numbers: List<Int>): String = numbers.joinToString(" ") { format(it) }

    /**
     * Single digits gain a leading zero, so 7 prints as 07.
     */
    private fun format(number: Int): String = number.toString().padStart(if (number < 10) 2 else 0, '0')
}
