/*
 * Checks a typed relation number and marks each draw row whose previous row met a source indicator
 * condition. parseObservedNumber validates the digit format for the game and the zone's range.
 * evaluate first scores every row with the source condition. It then flags a row only when the
 * prior row qualified, both rows are complete and their issues are consecutive. It also counts the
 * observed number in every row.
 */
package com.elvozo.app.nativeapp

object NativeKlineRelationData {
    /**
     * Single-digit games need exactly one digit and the others exactly two, so 3 is rejected where
     * 03 is expected; first throws if zoneKey is not a zone of the game.
     */
    fun parseObservedNumber(text: String, game: String, zoneKey: String): Int {
        val clean = text.trim()
        val single = game in setOf("fc3d", "pl3", "pl5")
        require(if (single) clean.matches(Regex("[0-9]")) else clean.matches(Regex("[0-9]{2}"))) {
            if (single) "请输入一个0至9的号码" else "请输入一个两位号码，例如03"
        }
        val zone = NativeOmissionData.zonesForGame(game).first { it.key == zoneKey }
        val value = clean.toInt()
        require(value in zone.minimum..zone.maximum) { "号码须在${zone.minimum}至${zone.maximum}之间" }
        return value
    }

    fun evaluate(rows: List<NativeDrawRow>, source: NativeQuickIndicatorCondition, observed: Int): List<NativeQuickRowEvaluation> {
        // Built from observed, this condition supplies rawHitCount for every row, whether or not
        // that row is signalled.
        val important = NativeQuickIndicatorData.defaultCondition(source.game, source.zoneKey, observed)
        val zone = NativeOmissionData.zonesForGame(source.game).first { it.key == source.zoneKey }
        require(observed in zone.minimum..zone.maximum) { "关系号码超出当前区域" }
        val sourceRows = NativeQuickIndicatorData.evaluateRows(rows, source)
        return rows.mapIndexed { index, row ->
            // A row is signalled when the preceding row matched the source condition.
            val newer = sourceRows.getOrNull(index - 1)
            val signal = newer?.include == true && complete(zone, newer.row) && complete(zone, row) &&
                consecutive(newer.row, row) && NativeQuickIndicatorData.matches(newer.rawHitCount, source)
            NativeQuickRowEvaluation(
                row = row,
                rawHitCount = NativeQuickIndicatorData.rawOccurrence(row, important),
                include = signal,
            )
        }
    }

    /**
     * Values come from the row's zone map or, failing that, from the flat list sliced at the zone
     * offset; repeats are only allowed when the zone starts at 0.
     */
    private fun complete(zone: NativeOmissionZone, row: NativeDrawRow): Boolean {
        val values = row.zones[zone.key] ?: row.values.drop(zone.offset).take(zone.drawCount)
        val numbers = values.mapNotNull(String::toIntOrNull)
        return numbers.size == zone.drawCount &&
            numbers.all { it in zone.minimum..zone.maximum } &&
            (zone.minimum == 0 || numbers.distinct().size == numbers.size)
    }

    private fun consecutive(first: NativeDrawRow, next: NativeDrawRow): Boolean {
        val firstIssue = first.period.toLongOrNull() ?: return false
        val nextIssue = next.period.toLongOrNull() ?: return false
        // For example, issue 151 directly after 150 passes; a non-numeric period fails.
        if (nextIssue == firstIssue + 1L) return true
        // Year rollover: last draw on Dec 31 followed by issue 001 on Jan 1 of the next year.
        return first.period.length == 7 && next.period.length == 7 &&
            next.period.endsWith("001") && next.period.take(4).toInt() == first.period.take(4).toInt() + 1 &&
            first.date == first.period.take(4) + "-12-31" && next.date == next.period.take(4) + "-01-01"
    }
}
