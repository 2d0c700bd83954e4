/*
 * Computes, for each number of one zone, how often it appeared in recent draws, how many draws
 * since it last appeared, and its longest gap. The last row counts as the latest draw.
 */
package com.elvozo.app.nativeapp

internal object NativeChartData {
    const val DEFAULT_WINDOW = 50

    fun report(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        window: Int = DEFAULT_WINDOW,
    ): NativeChartReport {
        require(window > 0) { "chart window must be positive" }
        val zone = NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("unknown chart zone: $game/$zoneKey")
        // Keeps at most the last window rows; fewer rows just shrink the sample.
        val scopedRows = rows.takeLast(window)

        val stats = (zone.minimum..zone.maximum).map { number ->
            val appearances = scopedRows.map { number in zoneValues(it, zone) }
            // For example, appearances [F,T,F,F] give currentOmission 2, maximumOmission 2 and
            // frequency 1.
            val currentOmission = appearances.asReversed().takeWhile { !it }.size
            var longestOmission = 0
            var run = 0
            appearances.forEach { appeared ->
                if (appeared) {
                    longestOmission = maxOf(longestOmission, run)
                    run = 0
                } else {
                    run++
                }
            }
            // Records a gap that runs to the end, which the loop never closes.
            longestOmission = maxOf(longestOmission, run)
            NativeChartStat(
                number = number,
                frequency = appearances.count { it },
                currentOmission = currentOmission,
                maximumOmission = longestOmission,
            )
        }
        return NativeChartReport(game, zone, scopedRows.size, stats)
    }

    private fun zoneValues(row: NativeDrawRow, zone: NativeOmissionZone): Set<Int> =
        (row.zones[zone.key] ?: row.values.drop(zone.offset).take(zone.drawCount))
            .mapNotNull { it.toIntOrNull() }
            .toSet()
}
