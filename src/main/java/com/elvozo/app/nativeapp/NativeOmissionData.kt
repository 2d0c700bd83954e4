/*
 * Computes per-number omission statistics for one zone of a lottery game over its most recent
 * draws, without network access. zonesForGame supplies each zone's number range and position.
 * report keeps the last window rows and uses zoneValues to build a hit/miss sequence for every
 * number. From that sequence it derives the current, largest and average gap. Unknown games yield
 * no zones, so report rejects any zone key for them.
 */
package com.elvozo.app.nativeapp

import kotlin.math.max

/**
 * 按号码统计最近窗口期内的当前遗漏、最大遗漏和平均遗漏，统计过程不访问网络。
 */
object NativeOmissionData {
    const val DEFAULT_WINDOW = 30

    fun zonesForGame(game: String): List<NativeOmissionZone> = when (game) {
        "ssq" -> listOf(
            NativeOmissionZone("red", "红球", 1, 33, 0, 6),
            NativeOmissionZone("blue", "蓝球", 1, 16, 6, 1),
        )
        "dlt" -> listOf(
            NativeOmissionZone("front", "前区", 1, 35, 0, 5),
            NativeOmissionZone("back", "后区", 1, 12, 5, 2),
        )
        "pl3", "fc3d" -> listOf(NativeOmissionZone("main", "开奖号码", 0, 9, 0, 3))
        "pl5" -> listOf(NativeOmissionZone("main", "开奖号码", 0, 9, 0, 5))
        "kl8" -> listOf(NativeOmissionZone("main", "选号区", 1, 80, 0, 20))
        else -> emptyList()
    }

    fun report(
        rows: List<NativeDrawRow>,
        game: String,
        zoneKey: String,
        window: Int = DEFAULT_WINDOW,
    ): NativeOmissionReport {
        require(window > 0) { "omission window must be positive" }
        val zone = zonesForGame(game).firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("unknown omission zone: $game/$zoneKey")
        // The last row counts as the newest draw, because current omission is measured back from
        // the end.
        val recent = rows.takeLast(window)
        val stats = (zone.minimum..zone.maximum).map { number ->
            val presence = recent.map { row -> number in zoneValues(row, zone) }
            // For [hit, miss, miss] the last hit is at index 0, so current omission is 2 - 0 = 2.
            // A number never hit gets the full span length.
            val omission = presence.indexOfLast { it }.let { hitIndex ->
                if (hitIndex < 0) presence.size else presence.lastIndex - hitIndex
            }
            var largestOmission = 0
            var currentOmission = 0
            var historyHits = 0
            var historyOmissionTotal = 0
            presence.forEach { hit ->
                if (hit) {
                    // A hit closes the running gap, which becomes a candidate maximum.
                    largestOmission = max(largestOmission, currentOmission)
                    historyHits += 1
                    currentOmission = 0
                } else {
                    currentOmission += 1
                    historyOmissionTotal += 1
                }
            }
            // Counts the trailing misses after the last hit, which the loop never closes.
            largestOmission = max(largestOmission, currentOmission)
            // 未出现过的号码以窗口期数作为平均遗漏；否则按出现次数加一分段平均
            val averageOmission = if (historyHits == 0) {
                recent.size.toDouble()
            } else {
                // For [miss, hit, miss, miss] there are 3 misses and 1 hit, giving 3 / 2 = 1.5.
                historyOmissionTotal.toDouble() / (historyHits + 1)
            }
            NativeOmissionStat(
                number = number,
                current = omission,
                maximum = largestOmission,
                average = averageOmission,
            )
        }
        // window reports the rows actually used, which is less than requested when history is
        // short.
        return NativeOmissionReport(
            game = game,
            zone = zone,
            window = recent.size,
            stats = stats,
        )
    }

    private fun zoneValues(row: NativeDrawRow, zone: NativeOmissionZone): Set<Int> {
        // Prefers the row's named zone list; otherwise it slices the flat values by offset and
        // drawCount, dropping non-integer entries.
        val sourceNumbers = row.zones[zone.key]
            ?: row.values.drop(zone.offset).take(zone.drawCount)
        return sourceNumbers
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }
}
