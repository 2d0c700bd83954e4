/*
 * Ranks every number in one game zone by how often it appeared in the most recent draws, and gives
 * each rank a temperature band. report looks up the zone through NativeOmissionData, counts hits
 * over the window, sorts by count and asks stateFor to band each position.
 */
package com.elvozo.app.nativeapp

object NativeTemperatureData {
    const val DEFAULT_WINDOW = 50

    fun report(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        window: Int = DEFAULT_WINDOW,
    ): NativeTemperatureReport {
        require(window > 0) { "temperature window must be positive" }
        // An unknown game or zone key throws instead of giving an empty report.
        val zone = NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("unknown temperature zone: $game/$zoneKey")
        // With fewer rows than the window, all rows are used, and periodCount reports that smaller
        // number.
        val periods = rows.takeLast(window)
        // Every value in the zone starts at zero, so numbers that were never drawn still appear
        // and sink to the cold end.
        val counts = (zone.minimum..zone.maximum).associateWith { 0 }.toMutableMap()
        periods.forEach { row ->
            row.values(zone).forEach { value ->
                if (counts.containsKey(value)) counts[value] = counts.getValue(value) + 1
            }
        }
        // Ties go to the smaller number, so the same rows always give the same ranking.
        val ranked = counts.entries.sortedWith(
            compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key },
        )
        val stats = ranked.mapIndexed { index, entry ->
            NativeTemperatureStat(
                number = entry.key,
                count = entry.value,
                state = stateFor(game, index, ranked.size),
            )
        }
        return NativeTemperatureReport(
            game = game,
            zone = zone,
            window = periods.size,
            stats = stats,
        )
    }

    // kl8 is split into five rank bands; other games into three (hot / warm / cold).
    private fun stateFor(game: String, index: Int, size: Int): NativeTemperatureState =
        when {
            game == "kl8" -> when (minOf(NativeTemperatureState.values().lastIndex, index * 5 / size)) {
                0 -> NativeTemperatureState.HOTTEST
                1 -> NativeTemperatureState.HOT
                2 -> NativeTemperatureState.WARM
                3 -> NativeTemperatureState.COLD
                else -> NativeTemperatureState.COLDEST
            }

            // The bands are near-thirds rounded up: with 10 values, indices 0–3 are hot, 4–6 warm
            // and 7–9 cold.
            index < (size + 2) / 3 -> NativeTemperatureState.HOT
            index < (size * 2 + 2) / 3 -> NativeTemperatureState.WARM
            else -> NativeTemperatureState.COLD
        }

    /**
     * Takes the row's own list for the zone when it has one, otherwise slices the flat values by
     * offset and draw count; non-numeric tokens are dropped.
     */
    private fun NativeDrawRow.values(zone: NativeOmissionZone): List<Int> =
        (zones[zone.key] ?: values.drop(zone.offset).take(zone.drawCount))
            .mapNotNull { it.toIntOrNull() }
}
