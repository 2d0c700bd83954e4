/*
 * Formats one period's draw as text, with zones joined by " + " and numbers separated by spaces.
 * It first checks that the row is unique, complete and consistent, and any failed check throws
 * IllegalArgumentException.
 */
package com.elvozo.app.nativeapp

internal object NativeChartDrawCopy {
    fun numbers(game: String, period: String, rows: List<NativeDrawRow>): String {
        val row = rows.singleOrNull { it.period == period } ?: throw IllegalArgumentException("未找到该期唯一开奖记录，无法复制")
        val zones = NativeOmissionData.zonesForGame(game)
        require(zones.isNotEmpty()) { "不支持该彩种的开奖复制" }
        require(
            row.values.isEmpty() ||
                row.values.size == zones.sumOf { it.drawCount },
        ) { "该期开奖数据不完整，无法复制" }
        // A zone may come from its slice of values, from the named zone list, or from both; when
        // both exist they must be equal.
        return zones.joinToString(" + ") { zone ->
            val contiguous = row.values.takeIf { it.isNotEmpty() }
                ?.drop(zone.offset)
                ?.take(zone.drawCount)
                ?.parseNumbers("该期开奖数据不完整，无法复制", zone)
            val native = row.zones[zone.key]?.parseNumbers("该期开奖数据不完整，无法复制", zone)
            require(contiguous != null || native != null) { "该期开奖数据不完整，无法复制" }
            require(contiguous == null || native == null || contiguous == native) { "该期开奖数据不完整，无法复制" }
            val numbers = checkNotNull(contiguous ?: native)
            numbers.joinToString(" ") { value ->
                if (zone.minimum == 0) "$value" else value.toString().padStart(2, '0')
            }
        }
    }

    private fun List<String>.parseNumbers(message: String, zone: NativeOmissionZone): List<Int> {
        require(size == zone.drawCount) { message }
        val numbers = map { value ->
            require(value.matches(Regex("[0-9]{1,2}"))) { message }
            value.toInt()
                .also { require(it in zone.minimum..zone.maximum) { message } }
        }
        // Duplicates are rejected only for zones whose minimum is above zero.
        if (zone.minimum > 0) require(numbers.distinct().size == numbers.size) { message }
        return numbers
    }
}
