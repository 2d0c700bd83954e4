/*
 * Builds a trend table for one game zone from raw draw rows. It derives groups and columns (ten
 * digit columns per position for fc3d/pl3/pl5, one column per number otherwise), sorts rows by
 * period, and drops rows whose values don't fit the zone. It then walks the rows oldest-first,
 * marking hits and carrying omission counts forward. The whole history is processed before
 * trimming to the window, so the counts on returned rows include earlier draws.
 */
package com.elvozo.app.nativeapp

internal object NativeTrendData {

    fun report(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        window: Int,
        requestedWidth: Int? = null
    ): NativeTrendReport {
        require(window > 0) { "trend window must be positive" }

        var zone = NativeOmissionData.zonesForGame(game)
            .firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("unknown trend zone: $game/$zoneKey")
        // A requested width overrides the zone's drawCount, so normalizedValues then expects
        // exactly that many values per row.
        if (requestedWidth != null) {
            require(game in setOf("fc3d", "pl3", "pl5") && requestedWidth in 3..5) { "定位走势位数无效" }
            zone = zone.copy(drawCount = requestedWidth)
        }

        val positional = game == "fc3d" || game == "pl3" || game == "pl5"
        val positions = requestedWidth?.let { width -> (1..width).map { "第${it}位" } } ?: when (game) {
            "fc3d", "pl3" -> listOf("百位", "十位", "个位")
            "pl5" -> listOf("万位", "千位", "百位", "十位", "个位")
            else -> emptyList()
        }
        val groups = if (positional) {
            // Each position group owns ten consecutive columns starting at index*10, e.g. the
            // third position covers columns 20 to 29.
            positions.mapIndexed { index, name -> NativeTrendGroup("position-$index", name, index * 10, 10) }
        } else {
            listOf(NativeTrendGroup(zone.key, zone.name, 0, zone.maximum - zone.minimum + 1))
        }
        val columns = if (positional) {
            groups.flatMap { group ->
                (0..9).map { digit -> NativeTrendColumn("${group.key}-$digit", group.name, digit, digit.toString()) }
            }
        } else {
            (zone.minimum..zone.maximum).map { number ->
                NativeTrendColumn("${zone.key}-$number", zone.name, number, formatNumber(number))
            }
        }
        // Sorting must come before the omission pass, because the counts accumulate in row order.
        val sorted = rows.sortedWith { left, right -> comparePeriods(left.period, right.period) }
        val normalized = sorted.mapNotNull { row -> normalizedValues(row, zone, positional)?.let { values -> row to values } }
        // Running omission count per column: reset on a hit, incremented otherwise.
        val omission = IntArray(columns.size)
        val trendRows = normalized.map { (row, values) ->
            val hits = if (positional) {
                // Column index divided by ten picks the position, e.g. column 23 is a hit when the
                // third drawn digit is 3.
                columns.mapIndexed { index, column -> values[index / 10] == column.number }
            } else {
                val selected = values.toSet()
                columns.map { column -> column.number in selected }
            }
            val points = hits.mapIndexed { index, hit ->
                omission[index] = if (hit) 0 else omission[index] + 1
                NativeTrendPoint(hit, omission[index])
            }
            NativeTrendRow(row.period, row.date, values, points)
        }
        return NativeTrendReport(game, zone, groups, columns, trendRows.takeLast(window))
    }

    private fun normalizedValues(
        row: NativeDrawRow,
        zone: NativeOmissionZone,
        positional: Boolean
    ): List<Int>? {
        // Prefers the row's named zone values and otherwise slices the flat values by offset and
        // drawCount; unparseable tokens are dropped, which then fails the size check.
        val values = (row.zones[zone.key] ?: row.values.drop(zone.offset).take(zone.drawCount))
            .mapNotNull { it.toIntOrNull() }
        if (values.size != zone.drawCount || values.any { it !in zone.minimum..zone.maximum }) return null
        // Non-positional zones reject repeated numbers, while positional digits may repeat.
        if (!positional && values.distinct().size != values.size) return null
        return values
    }

    // All-digit periods compare numerically (ignoring leading zeros); anything else compares lexically.
    private fun comparePeriods(left: String, right: String): Int {
        val leftNorm = left.trimStart('0').ifBlank { "0" }
        val rightNorm = right.trimStart('0').ifBlank { "0" }
        // e.g. "2024001" vs "999": the normalized lengths are 7 and 3, so the longer one sorts
        // later without comparing characters.
        if (left.all(Char::isDigit) && right.all(Char::isDigit) && leftNorm.length != rightNorm.length) {
            return leftNorm.length.compareTo(rightNorm.length)
        }
        if (left.all(Char::isDigit) && right.all(Char::isDigit)) return leftNorm.compareTo(rightNorm)
        return left.compareTo(right)
    }

    /**
     * Pads single digits to two characters, e.g. 7 becomes "07" and 12 stays "12".
     */
    private fun formatNumber(number: Int): String =
        number.toString().padStart(if (number < 10) 2 else 0, '0')
}
