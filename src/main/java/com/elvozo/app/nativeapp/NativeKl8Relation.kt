/*
 * Walks draw rows ordered oldest first, finds each valid draw that holds every core number, and
 * pairs it with the draw lag steps later. It then counts how often each number 1–80 appears in
 * those later draws and ranks the numbers. consecutive checks each link between the two draws, so
 * a gap in the period numbering drops the match instead of pairing draws that don't follow each
 * other.
 */
package com.elvozo.app.nativeapp

/** 统计核心号码全部开出后，相隔 lag 个连续期号的开奖中各号码的出现次数。 */
internal object NativeKl8Relation {
    fun build(rows: List<NativeDrawRow>, core: Set<Int>, lag: Int): NativeKl8RelationModel {
        require(core.isNotEmpty()) { "请选择核心号码" }
        require(core.size <= 20 && core.all { it in 1..80 }) { "核心号码须为01至80，最多20个" }
        require(lag in 1..5) { "关系号期距必须为1至5" }
        // Values that aren't numbers are dropped, so such a row fails the 20-number check below
        // instead of throwing.
        val values = rows.map { row -> row.values.mapNotNull { value -> value.toIntOrNull() } }
        val valid = values.map { value ->
            value.size == 20 && value.toSet().size == 20 && value.all { number -> number in 1..80 }
        }
        var matches = 0
        var reached = 0
        var broken = 0
        val followRecords = buildList {
            rows.forEachIndexed { index, row ->
                if (!valid[index] || !values[index].containsAll(core)) return@forEachIndexed
                matches += 1
                // With lag 2 and a match at index 5, target is 7, and rows 6 and 7 must each
                // follow the row before them.
                val target = index + lag
                var isCurrentCaliber = true
                for (middle in index + 1..minOf(target, rows.lastIndex)) {
                    if (!valid[middle] || !consecutive(rows[middle - 1], rows[middle])) {
                        broken += 1
                        isCurrentCaliber = false
                        break
                    }
                }
                if (!isCurrentCaliber) return@forEachIndexed
                // A match whose chain stays unbroken to the last row, but whose target lies past
                // it, counts as reached and adds no record.
                if (target >= rows.size) reached += 1 else add(
                    NativeKl8RelationRecord(
                        triggerIndex = index,
                        targetIndex = target,
                        trigger = row,
                        target = rows[target],
                    ),
                )
            }
        }
        // The array is indexed by number, so slot 0 stays unused.
        val counts = IntArray(81)
        followRecords.forEach { record ->
            values[record.targetIndex].forEach { number -> counts[number] += 1 }
        }
        var previous = -1
        var rank = 0
        val ranks = (1..80)
            .sortedWith(compareByDescending<Int> { counts[it] }.thenBy { it })
            .mapIndexed { index, number ->
                if (counts[number] != previous) rank = index + 1.also { previous = counts[number] }
                NativeKl8RelationRank(
                    number = number,
                    count = counts[number],
                    rank = rank,
                    rate = if (followRecords.isEmpty()) 0.0 else counts[number].toDouble() / followRecords.size,
                )
            }
        return NativeKl8RelationModel(
            core = core.toSortedSet(),
            lag = lag,
            matches = matches,
            pending = reached,
            incomplete = broken,
            records = followRecords,
            ranking = ranks,
        )
    }

    /**
     * Two periods follow each other when the second is one more than the first. Across a year
     * change, both must be seven digits, the later must end in 001 with a four-digit prefix one
     * greater, and the dates must be 12-31 and 01-01.
     */
    private fun consecutive(left: NativeDrawRow, right: NativeDrawRow): Boolean {
        val first = left.period.toLongOrNull() ?: return false
        val second = right.period.toLongOrNull() ?: return false
        if (second == first + 1) return true
        if (left.period.length != 7 || right.period.length != 7) return false
        if (!right.period.endsWith("001")) return false
        val year = right.period.take(4).toIntOrNull() ?: return false
        return year == left.period.take(4).toIntOrNull()?.plus(1) &&
            left.date == "${left.period.take(4)}-12-31" &&
            right.date == "${right.period.take(4)}-01-01"
    }
}
