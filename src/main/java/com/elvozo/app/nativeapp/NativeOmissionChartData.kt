/*
 * Builds the omission chart series for one number in one zone of a game. The rows are scanned in
 * order with a running count of consecutive misses that resets to zero on a hit. Only the last
 * window points are kept.
 */
package com.elvozo.app.nativeapp

object NativeOmissionChartData {
    fun series(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        number: Int,
        window: Int = 30,
    ): NativeOmissionSeries {
        require(window > 0) { "chart window must be positive" }
        val zone = NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("unknown chart zone: $game/$zoneKey")
        require(number in zone.minimum..zone.maximum) { "chart number is outside the zone" }
        // The count runs over all rows before trimming, so the first kept point still carries
        // misses from earlier rows.
        var omission = 0
        // Uses the row's named zone numbers when present, otherwise slices values by the zone's
        // offset and draw count; non-numeric entries are ignored.
        val allPoints = rows.map { row ->
            val zoneNumbers = row.zones[zone.key]
                ?: row.values.drop(zone.offset).take(zone.drawCount)
            val hit = zoneNumbers.mapNotNull(String::toIntOrNull).contains(number)
            omission = if (hit) 0 else omission + 1
            NativeOmissionPoint(
                period = row.period,
                date = row.date,
                omission = omission,
                hit = hit,
            )
        }
        val points = allPoints.takeLast(window)
        return NativeOmissionSeries(
            game = game,
            zone = zone,
            number = number,
            window = points.size,
            points = points,
        )
    }
}
