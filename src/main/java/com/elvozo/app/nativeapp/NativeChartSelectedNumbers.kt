/*
 * Turns the selection held by a chart condition into a set of numbers and into display text for
 * one zone of a game. numbers picks the source by condition kind. text handles the pasted and
 * multi-zone lotto kinds itself, then checks and formats what numbers returns.
 */
package com.elvozo.app.nativeapp

object NativeChartSelectedNumbers {
    /**
     * With no condition, the single number passed in is the selection, so number 7 gives {7}.
     * Unrecognised kinds fall back to selectedNumbers.
     */
    fun numbers(zoneKey: String, number: Int, condition: NativeQuickIndicatorCondition?): Set<Int> = when (condition?.kind) {
        "digit-push" -> setOf(condition.pushDigit)
        "digit-rule" -> if (condition.form == "DM") condition.values else condition.selectedNumbers
        "lotto-compound" -> condition.lottoConditions.filter { it.zoneKey == zoneKey }.flatMap { it.numbers }.toSortedSet()
        null -> setOf(number)
        else -> condition.selectedNumbers
    }

    fun text(game: String, zoneKey: String, number: Int, condition: NativeQuickIndicatorCondition?): String {
        // first throws if the game has no zone with this key, even for kinds that never use zone.
        val zone = NativeOmissionData.zonesForGame(game).first { it.key == zoneKey }
        if (condition?.kind == "digit-paste") {
            require(condition.pastedNumbers.isNotEmpty()) { "当前图形未选择号码" }
            return condition.pastedNumbers.sorted().joinToString(" ")
        }
        if (condition?.kind == "lotto-compound") {
            val activeGroups = condition.lottoConditions.filter { it.numbers.isNotEmpty() }.groupBy { it.zoneKey }
            require(activeGroups.isNotEmpty()) { "当前图形未选择号码，请先选择出图号码" }
            // Zones follow the game's order, and each zone's numbers are sorted, deduplicated and
            // zero-padded. Zones are joined by " + ", so front 3, 1 and back 12 give "01 03 + 12".
            // Zones with no selected numbers are skipped.
            return NativeOmissionData.zonesForGame(game).mapNotNull { candidateZone ->
                activeGroups[candidateZone.key]?.flatMap { it.numbers }?.toSortedSet()?.joinToString(" ") { it.toString().padStart(2, '0') }
            }.joinToString(" + ")
        }
        val values = numbers(zoneKey, number, condition)
        require(values.isNotEmpty()) { "当前图形未选择号码，请先选择出图号码" }
        // Every value must lie in 0..80, otherwise require throws IllegalArgumentException.
        values.forEach { require(it in 0..80) { "图形选号无效" } }
        // Values {5, 12} give "05 12" in a zone whose minimum is 1, but "5 12" when the minimum is
        // 0.
        return values.sorted().joinToString(" ") { value ->
            if (zone.minimum == 0) value.toString() else value.toString().padStart(2, '0')
        }
    }
}
