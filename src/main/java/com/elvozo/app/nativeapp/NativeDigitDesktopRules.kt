/*
 * Decides whether one list of digits satisfies a rule chosen by a series code. The settings can
 * narrow the check with 1-based positions, target digits and allowed occurrence counts. The public
 * checks size, parity, mixed, repeat, consecutive and consecutiveOccurrence first match the series
 * string. They then build candidate index groups through groups, anchors, orderGroups or
 * consecutiveGroups, all built by the local combinations helper. Each group's digits are tested
 * against a predicate and the target filter, and the number of passing groups is usually checked
 * against the frequencies. Nothing is mutated after construction, so the checks can be called in
 * any order.
 */
package com.elvozo.app.nativeapp

import kotlin.math.abs

/**
 * Holds one draw, its series code and its settings; every check reads these, and the index lists
 * below are computed once at construction.
 */
internal class NativeDigitDesktopRules(
    private val digits: List<Int>,
    private val series: String,
    private val settings: NativeDigitAdvancedSettings,
) {
    /**
     * Converts 1-based positions to sorted 0-based indices and drops those outside the draw, so
     * positions [5, 1] on three digits become [0]; duplicates are kept. Sorting matters because
     * groups compares position lists with ascending combinations by equality.
     */
    private val positions = settings.positions.sorted().map { it - 1 }
        .filter { it in digits.indices }
    /**
     * An empty target set means no restriction; see target.
     */
    private val targets = settings.values
    /**
     * An empty frequency set means any nonzero count passes; see frequency.
     */
    private val frequencies = settings.frequencies
    private val indices = digits.indices.toList()

    /**
     * With targets {7}, values [3, 7] pass and [3, 4] fail.
     */
    private fun target(values: List<Int>): Boolean =
        targets.isEmpty() || values.any { it in targets }

    /**
     * Only an explicit 0 in frequencies lets a zero count pass.
     */
    private fun frequency(count: Int): Boolean =
        if (frequencies.isEmpty()) count > 0 else count in frequencies

    /**
     * Index groups of the given size, always in ascending order. With at least size positions,
     * groups come only from the positions. Otherwise a prefix group must start with exactly the
     * positions, and any other group must contain them all. For example, with four digits,
     * positions [1], size 2 and prefix, [1,2] and [1,3] are kept while [0,1] is dropped.
     */
    private fun groups(size: Int, prefix: Boolean = false): List<List<Int>> {
        val all = combinations(indices, size)
        if (positions.isEmpty()) return all
        return when {
            positions.size >= size -> combinations(positions, size)
            prefix -> all.filter { it.take(positions.size) == positions }
            else -> all.filter { it.containsAll(positions) }
        }
    }

    /**
     * Index pairs used as anchors. Exactly two positions on a three-digit draw give just that
     * pair. One or two positions otherwise give every pair touching a position. Three or more
     * positions give pairs drawn only from the positions.
     */
    private fun anchors(): List<List<Int>> = when {
        positions.isEmpty() -> combinations(indices, 2)
        positions.size == 2 && digits.size == 3 -> listOf(positions)
        positions.size <= 2 -> combinations(indices, 2).filter { group ->
            group.any { it in positions }
        }
        else -> combinations(positions, 2)
    }

    /**
     * Index triples: with up to two positions, any triple touching a position is kept; with more,
     * groups(3) draws triples from the positions alone.
     */
    private fun orderGroups(): List<List<Int>> = when {
        positions.size <= 2 -> combinations(indices, 3).filter { group ->
            positions.isEmpty() || group.any { it in positions }
        }
        else -> groups(3)
    }

    /**
     * Digit values of a group, in the group's index order.
     */
    private fun values(group: List<Int>): List<Int> =
        group.map(digits::get)

    /**
     * Extra check used by the ratio rules on three-digit draws. It passes with no positions, when
     * the positions span the whole group, or when first equals second. If the position count
     * equals first, every positioned digit must satisfy the predicate; if it equals second, none
     * may; any other count passes. For example, first 2, second 1 and one position mean that digit
     * must fail the predicate.
     */
    private fun role(first: Int, second: Int, predicate: (Int) -> Boolean): Boolean =
        positions.isEmpty() || positions.size == first + second || first == second ||
            when (positions.size) {
                first -> positions.all { predicate(digits[it]) }
                second -> positions.none { predicate(digits[it]) }
                else -> true
            }

    /**
     * Counts groups of first + second indices whose digits split exactly first matching and second
     * non-matching, contain a target, and pass role on three digits. For example, digits [7,2,8]
     * with first 2, second 1 and predicate >= 5 give the single group [0,1,2], so the count is 1.
     */
    private fun ratioCount(
        first: Int,
        second: Int,
        predicate: (Int) -> Boolean,
        prefix: Boolean = false,
    ): Int = groups(first + second, prefix).count { group ->
        val values = values(group)
        values.count(predicate) == first &&
            values.count { !predicate(it) } == second &&
            target(values) &&
            (digits.size != 3 || role(first, second, predicate))
    }

    /**
     * Handles the DX_ series; strings not matched by any earlier branch reach the ordering checks
     * at the end.
     */
    fun size(): Boolean {
        if (series in setOf("DX_Da", "DX_Xi")) {
            // A digit qualifies when being 5 or more agrees with the series being DX_Da, so DX_Da
            // accepts 5–9 and DX_Xi accepts 0–4.
            val predicate = { digit: Int -> (digit >= 5) == (series == "DX_Da") }
            // With neither positions nor targets, all digits must qualify; if frequencies are set,
            // the qualifying count must be listed instead. For example, [6,7,2] under DX_Da gives
            // 2.
            if (positions.isEmpty() && targets.isEmpty()) {
                return if (frequencies.isEmpty()) {
                    digits.all(predicate)
                } else {
                    digits.count(predicate) in frequencies
                }
            }
            if (positions.isEmpty()) {
                // With targets but no positions, some index holding a target needs a qualifying
                // digit at a different index.
                val kinds = indices.filter { digits[it] in targets }
                return kinds.any { k -> indices.any { j -> j != k && predicate(digits[j]) } }
            }
            if (targets.isEmpty()) {
                // With positions but no targets, every positioned digit must qualify.
                return positions.all { predicate(digits[it]) }
            }
            // Draws not of three digits: a positioned target needs a qualifying partner at another
            // index. With one position that partner may sit anywhere; with more it must be another
            // position.
            if (digits.size != 3) {
                return positions.any { position ->
                    digits[position] in targets &&
                        (if (positions.size == 1) indices else positions).any { other ->
                            other != position && predicate(digits[other])
                        }
                }
            }
            // Three-digit draws count the anchor pairs where one digit is a target and the other
            // qualifies, in either order, then check that count against frequencies.
            return frequency(
                anchors().count { group ->
                    val values = values(group)
                    (values[0] in targets && predicate(values[1])) ||
                        (predicate(values[0]) && values[1] in targets)
                },
            )
        }

        // Ratio codes such as DX_2D1X give the required counts of digits 5 or above and below 5;
        // series of other shapes skip this block.
        Regex("""DX_(\d)D(\d)X""").matchEntire(series)?.let { match ->
            val first = match.groupValues[1].toInt()
            val second = match.groupValues[2].toInt()
            if (digits.size == 3) {
                // Three digits: the number of exact-ratio groups is checked against frequencies.
                return frequency(ratioCount(first, second, { it >= 5 }))
            }
            // With enough positions, the first positions.size digits of the draw need at least
            // first digits of 5 or more and second below 5, and a positioned digit must be a
            // target.
            if (positions.size >= first + second) {
                val values = digits.take(positions.size)
                return values.count { it >= 5 } >= first &&
                    values.count { it < 5 } >= second &&
                    target(values(positions))
            }
            // Otherwise one exact-ratio group is enough.
            return ratioCount(first, second, { it >= 5 }) > 0
        }
        if (series in setOf("DX_MAX", "DX_MIN")) {
            // With neither positions nor targets nothing is selected, and a draw of equal digits
            // has no single extreme, so both cases fail.
            if ((positions.isEmpty() && targets.isEmpty()) || digits.distinct().size == 1) {
                return false
            }
            val high = series == "DX_MAX"
            // Largest value for DX_MAX, smallest otherwise.
            fun extreme(values: List<Int>) = if (high) values.max() else values.min()
            if (positions.isEmpty()) {
                return extreme(digits) in targets
            }
            if (targets.isEmpty()) {
                // With positions only, for DX_MAX the largest positioned digit must be at least
                // every digit and above some digit, and for DX_MIN the smallest must be at most
                // every digit and below some digit. For example, [3,8,5] with position 2 gives 8,
                // which passes DX_MAX.
                val comparison = extreme(values(positions))
                return if (high) {
                    digits.all { it <= comparison } && digits.any { it < comparison }
                } else {
                    digits.all { it >= comparison } && digits.any { it > comparison }
                }
            }
            // One position must hold a target that also equals the draw's extreme.
            if (positions.size == 1) {
                return digits[positions[0]] in targets &&
                    digits[positions[0]] == extreme(digits)
            }
            // Several positions: the positioned digits must not all be equal, and their extreme
            // must be a target.
            val selected = values(positions)
            return selected.distinct().size > 1 && extreme(selected) in targets
        }
        // Each triple's largest, middle or smallest value must sit at an index that is positioned
        // and holds a target, when those are set.
        if (series in setOf("DX_DanD", "DX_DanZ", "DX_DanX")) {
            // Three or more positions without targets always fail this family.
            if (positions.size >= 3 && targets.isEmpty()) {
                return false
            }
            return orderGroups().any { group ->
                val sorted = values(group).sorted()
                // A triple of equal values has no distinct rank, so it is rejected.
                if (sorted.first() == sorted.last()) {
                    return@any false
                }
                // Values [4,9,1] sort to [1,4,9]: DX_DanD picks 9, DX_DanX picks 1, and the rest
                // pick 4.
                val middle = when (series) {
                    "DX_DanD" -> sorted[2]
                    "DX_DanX" -> sorted[0]
                    else -> sorted[1]
                }
                // Any index in the triple holding the picked value counts, so duplicate digits can
                // match at more than one index.
                group.any { index ->
                    digits[index] == middle &&
                        (positions.isEmpty() || index in positions) &&
                        (targets.isEmpty() || digits[index] in targets)
                }
            }
        }

        // The remaining series are ordering patterns; when both positions and targets are set,
        // some positioned digit must be a target before any triple is tried.
        if (
            positions.isNotEmpty() &&
            targets.isNotEmpty() &&
            positions.none { digits[it] in targets }
        ) {
            return false
        }
        // A triple's values, in index order, must not all be equal and must follow the series'
        // ordering. For example, DX_DZX needs values[0] >= values[1] >= values[2], so [9,5,1]
        // passes. Unknown series give false.
        return orderGroups().any { group ->
            val values = values(group)
            target(values) && values.distinct().size > 1 &&
                when (series) {
                    "DX_DXZ" -> values[0] >= values[2] && values[2] >= values[1]
                    "DX_DZX" -> values[0] >= values[1] && values[1] >= values[2]
                    "DX_XDZ" -> values[1] >= values[2] && values[2] >= values[0]
                    "DX_XZD" -> values[2] >= values[1] && values[1] >= values[0]
                    "DX_ZDX" -> values[1] >= values[0] && values[0] >= values[2]
                    "DX_ZXD" -> values[2] >= values[0] && values[0] >= values[1]
                    else -> false
                }
        }
    }

    /**
     * Handles the DS_ series: the odd/even checks first, then ratio codes.
     */
    fun parity(): Boolean {
        if (series in setOf("DS_ODDN", "DS_EVEN")) {
            // Odd digits qualify under DS_ODDN and even digits under DS_EVEN.
            val predicate = { digit: Int -> (digit % 2 == 1) == (series == "DS_ODDN") }
            if (positions.isEmpty() && targets.isEmpty()) {
                return if (frequencies.isEmpty()) {
                    digits.all(predicate)
                } else {
                    digits.count(predicate) in frequencies
                }
            }
            // Counts anchor pairs: without targets both digits must qualify; with targets one
            // digit qualifies and the other is a target, in either order.
            val count = anchors().count { group ->
                val values = values(group)
                if (targets.isEmpty()) {
                    values.all(predicate)
                } else {
                    (predicate(values[0]) && values[1] in targets) ||
                        (values[0] in targets && predicate(values[1]))
                }
            }
            // If frequencies allow zero while targets are set and the draw holds no target, the
            // rule fails rather than accepting the zero count.
            return !(
                0 in frequencies && targets.isNotEmpty() && !target(digits)
                ) && frequency(count)
        }

        // Ratio codes such as DS_2D1S give the odd and even counts; any other series fails.
        val match = Regex("""DS_(\d)D(\d)S""").matchEntire(series) ?: return false
        val first = match.groupValues[1].toInt()
        val second = match.groupValues[2].toInt()
        // Draws other than three digits use prefix groups, so the positions must open every
        // counted group.
        val orderedAnchors = digits.size != 3
        val count = ratioCount(first, second, { it % 2 == 1 }, orderedAnchors)
        if (digits.size == 3) {
            return frequency(count)
        }
        // When the ratio covers every digit and both positions and targets are set, an exact group
        // must exist. The number of positioned targets must then be in frequencies if any are
        // given, or be at least one.
        if (positions.isNotEmpty() && targets.isNotEmpty() && first + second == digits.size) {
            return if (frequencies.isNotEmpty()) {
                if (
                    count > 0 &&
                    positions.count { digits[it] in targets } in frequencies
                ) {
                    true
                } else {
                    false
                }
            } else {
                count > 0 && positions.any { digits[it] in targets }
            }
        }
        // Same zero-count guard as the odd/even branch above.
        return !(
            0 in frequencies && targets.isNotEmpty() && !target(digits)
            ) && frequency(count)
    }

    fun mixed(): Boolean {
        // Codes such as HH_2D1O combine a size count with a parity count; other series fail.
        val match = Regex("""HH_(\d)([DX])(\d)([OE])""").matchEntire(series) ?: return false
        val first = match.groupValues[1].toInt()
        val second = match.groupValues[3].toInt()
        // D selects digits 5 or above and X digits below 5; O selects odd digits and E even ones.
        val firstPredicate = { digit: Int -> (digit >= 5) == (match.groupValues[2] == "D") }
        val secondPredicate = { digit: Int -> (digit % 2 == 1) == (match.groupValues[4] == "O") }
        // Both counts are taken separately, so one digit can serve both. For example, HH_1D1O
        // accepts [7] because 7 is both 5 or above and odd. The exact form demands equal counts;
        // the default form demands at least.
        fun matches(
            values: List<Int>,
            exact: Boolean = false,
        ) = if (exact) {
            values.count(firstPredicate) == first &&
                values.count(secondPredicate) == second
        } else {
            values.count(firstPredicate) >= first &&
                values.count(secondPredicate) >= second
        }

        if (digits.size != 3) {
            // Without positions the whole draw is tested with at-least counts.
            if (positions.isEmpty()) {
                return matches(digits) && target(digits)
            }
            // With too few positions, some exact-count group containing every position must exist.
            if (positions.size < first + second) {
                return groups(first + second).any { group ->
                    val values = values(group)
                    matches(values, true) && target(values)
                }
            }
            // With enough positions, only the positioned digits are tested.
            val values = values(positions)
            return matches(values) && target(values)
        }
        // Three-digit draws count the groups meeting the counts, role using the size predicate and
        // the targets, then check that count against frequencies.
        return frequency(
            groups(first + second).count { group ->
                val values = values(group)
                matches(values) && role(first, second, firstPredicate) && target(values)
            },
        )
    }

    fun repeat(): Boolean {
        // Occurrences per digit: [3,3,7] gives {3=2, 7=1}.
        val counts = digits.groupingBy { it }.eachCount()
        // Positioned digits; replaced by the whole draw further down when no positions are set.
        var selected = values(positions)
        val selectedCounts = selected.groupingBy { it }.eachCount()
        // Three digits with two positions score 1 when both positioned digits are equal and
        // targeted, else 0. CF_02 also needs the draw's footprint to be [1,2], such as [3,3,7].
        if (digits.size == 3 && positions.size == 2 && series in setOf("CF_YS", "CF_02")) {
            return frequency(
                if (
                    selected[0] == selected[1] && target(selected) &&
                    (series != "CF_02" || repeatFootprint(digits) == listOf(1, 2))
                ) {
                    1
                } else {
                    0
                },
            )
        }
        if (series == "CF_YS" && targets.isEmpty() && frequencies.isNotEmpty()) {
            // Counts equal-valued index pairs; [3,3,3] has three such pairs.
            return frequencies.contains(groups(2).count { digits[it[0]] == digits[it[1]] })
        }
        // With frequencies, the number of digits that are targets must be listed; without targets
        // that number is zero.
        if (frequencies.isNotEmpty() && digits.count { it in targets } !in frequencies) {
            return false
        }
        if (series == "CF_YS") {
            return when {
                positions.isEmpty() -> counts.any { (digit, count) ->
                    count > 1 && (targets.isEmpty() || digit in targets)
                }
                // With one or two positions, a positioned digit must recur somewhere in the draw.
                positions.size <= 2 -> positions.any {
                    counts.getOrDefault(digits[it], 0) > 1 &&
                        (targets.isEmpty() || digits[it] in targets)
                }
                else -> selectedCounts.any { (digit, count) ->
                    count > 1 && (targets.isEmpty() || digit in targets)
                }
            }
        }
        if (series == "CF_NO") {
            return when {
                positions.isEmpty() -> if (targets.isEmpty()) {
                    // Every digit appears once.
                    counts.values.all { it == 1 }
                } else {
                    // Some target is present and no target repeats.
                    target(digits) && targets.all { counts.getOrDefault(it, 0) <= 1 }
                }
                positions.size <= 2 -> if (targets.isEmpty()) {
                    // Some positioned digit appears exactly once in the draw.
                    positions.any { counts[digits[it]] == 1 }
                } else {
                    targets.all { counts.getOrDefault(it, 0) <= 1 } && target(selected)
                }
                else -> selected.distinct().size == selected.size && target(selected)
            }
        }
        // The last two characters choose the repeat size, so CF_03 gives 3; series ending in
        // letters parse to null and reach the final false.
        series.takeLast(2).toIntOrNull()?.let { repeatCount ->
            if (repeatCount in 2..3) {
                // With one or two positions, a positioned digit must occur exactly repeatCount
                // times in the draw.
                if (positions.size in 1..2) {
                    return positions.any {
                        counts[digits[it]] == repeatCount &&
                            (targets.isEmpty() || digits[it] in targets)
                    }
                }
                if (positions.isEmpty()) {
                    selected = digits
                }
                if (selected.size < repeatCount) {
                    return false
                }
                // The footprint must be singletons plus one repeat. For four values and
                // repeatCount 2 that is [1,1,2]; it sorts ascending because repeatCount is at
                // least 2.
                if (
                    repeatFootprint(selected) ==
                    List(selected.size - repeatCount) { 1 } + repeatCount
                ) {
                    return selected.groupingBy { it }.eachCount().any { (digit, count) ->
                        count == repeatCount && (targets.isEmpty() || digit in targets)
                    }
                }
                return false
            }
            // CF_22 needs two pairs, plus one single unless the draw has four digits.
            if (series == "CF_22") {
                return repeatFootprint(digits) ==
                    (if (digits.size == 4) listOf(2, 2) else listOf(1, 2, 2)) &&
                    counts.any { it.value > 1 && (targets.isEmpty() || it.key in targets) }
            }
            if (series == "CF_23") {
                // CF_23 needs one pair and one triple.
                if (repeatFootprint(digits) != listOf(2, 3)) {
                    return false
                }
                return when {
                    positions.isEmpty() -> target(digits)
                    // One position: without targets it must hold the tripled digit; with targets
                    // it must be a target, and a repeat follows from the footprint. counts holds
                    // every drawn digit, so the lookup is non-null.
                    positions.size == 1 -> if (targets.isEmpty()) {
                        counts[selected[0]] == 3
                    } else {
                        selected[0] in targets && counts[selected[0]]!! > 1
                    }
                    else -> targets.isEmpty()
                }
            }
            // Four or five repeats are checked on the whole draw, with singletons filling the
            // rest.
            if (repeatCount in 4..5 && digits.size >= repeatCount) {
                if (
                    repeatFootprint(digits) ==
                    List(digits.size - repeatCount) { 1 } + repeatCount
                ) {
                    return counts.any {
                        it.value == repeatCount && (targets.isEmpty() || it.key in targets)
                    }
                }
                return false
            }
        }
        return false
    }

    /**
     * Ascending occurrence counts: [5,1,5,5,2] gives [1,1,3].
     */
    private fun repeatFootprint(values: List<Int>): List<Int> =
        values.groupingBy { it }.eachCount().values.sorted()

    /**
     * Digits are adjacent when they differ by 1, or by 9 so that 9 and 0 wrap around.
     */
    private fun adjacent(first: Int, second: Int): Boolean =
        abs(first - second) in setOf(1, 9)

    /**
     * Groups the distinct values into runs of cyclically adjacent digits by breadth-first search
     * from whatever value remains. Duplicates collapse into the set, so [9,0,1,5,5] gives runs
     * {9,0,1} and {5}.
     */
    private fun components(values: List<Int>): List<List<Int>> {
        val remaining = values.toMutableSet()
        val all = mutableListOf<List<Int>>()
        while (remaining.isNotEmpty()) {
            val pending = ArrayDeque<Int>().apply { add(remaining.first()) }
            remaining.remove(pending.first())
            val group = mutableListOf<Int>()
            while (pending.isNotEmpty()) {
                val value = pending.removeFirst()
                group.add(value)
                listOf((value + 9) % 10, (value + 1) % 10).forEach { candidate ->
                    if (remaining.remove(candidate)) {
                        pending.add(candidate)
                    }
                }
            }
            all.add(group)
        }
        return all
    }

    /**
     * Sizes of runs of length two or more, largest first: [9,0,1,5,6] gives [3,2].
     */
    private fun pattern(values: List<Int>): List<Int> =
        components(values).map { it.size }.filter { it >= 2 }.sortedDescending()

    /**
     * The run pattern a series requires: LF_22 needs [2,2], LF_23 [3,2], LF_04 [4], and
     * non-numeric endings such as LF_YS default to [2].
     */
    private fun expected(): List<Int> = when (series) {
        "LF_22" -> listOf(2, 2)
        "LF_23" -> listOf(3, 2)
        else -> listOf(series.takeLast(2).toIntOrNull() ?: 2)
    }

    /**
     * Like orderGroups but for any arity; ignorePositions returns every combination.
     */
    private fun consecutiveGroups(
        arity: Int,
        ignorePositions: Boolean = false,
    ): List<List<Int>> = when {
        ignorePositions -> combinations(indices, arity)
        positions.size <= 2 -> combinations(indices, arity).filter { group ->
            positions.isEmpty() || group.any { it in positions }
        }
        else -> groups(arity)
    }

    /**
     * LF_YS and LF_02 need an adjacent pair. LF_NO needs a pair of mixed parity that is not
     * adjacent, such as [2,5]. Other series need distinct values whose run pattern is exactly the
     * expected one, as [4,5,6] for LF_03.
     */
    private fun subset(values: List<Int>): Boolean = when (series) {
        "LF_YS", "LF_02" -> values.size == 2 && adjacent(values[0], values[1])
        "LF_NO" -> values.size == 2 && values[0] % 2 != values[1] % 2 &&
            !adjacent(values[0], values[1])
        else -> values.distinct().size == values.size && pattern(values) == expected()
    }

    /**
     * Group size per series; unlisted series, such as LF_05 and LF_23, use five.
     */
    private fun arity(): Int = when (series) {
        "LF_02", "LF_NO", "LF_YS" -> 2
        "LF_03" -> 3
        "LF_04", "LF_22" -> 4
        else -> 5
    }

    fun consecutiveOccurrence(): Int {
        // For LF_02 on three digits with two positions, the whole draw must contain exactly one
        // adjacent pair and no longer run.
        if (
            digits.size == 3 && positions.size == 2 && series == "LF_02" &&
            pattern(digits) != listOf(2)
        ) {
            return 0
        }
        // That case scores only the positioned pair, as 1 or 0.
        if (digits.size == 3 && positions.size == 2 && series in setOf("LF_YS", "LF_02")) {
            return if (subset(values(positions)) && target(values(positions))) 1 else 0
        }
        // Otherwise counts every candidate group that fits the series and contains a target.
        return consecutiveGroups(arity()).count { group ->
            val values = values(group)
            subset(values) && target(values)
        }
    }

    fun consecutive(): Boolean {
        if (series == "LF_NO") {
            val groups = consecutiveGroups(2)
            val occurrence = groups.count { group ->
                val values = values(group)
                subset(values) && target(values)
            }
            return when {
                // Targets set without positions fail when the draw holds no target.
                targets.isNotEmpty() && positions.isEmpty() && !target(digits) -> false
                frequencies.isNotEmpty() -> occurrence in frequencies
                // Without targets, and with no positions or more than two, no candidate pair may
                // be adjacent. For example, [1,4,6] passes: 1 with 4 and 1 with 6 differ in
                // parity, and no pair is adjacent.
                targets.isEmpty() && (positions.isEmpty() || positions.size > 2) ->
                    groups.none { adjacent(digits[it[0]], digits[it[1]]) } && occurrence > 0
                else -> occurrence > 0
            }
        }
        // The positioned-pair score goes through frequency, so an empty frequency set needs a
        // score of 1.
        if (digits.size == 3 && positions.size == 2 && series in setOf("LF_YS", "LF_02")) {
            if (series == "LF_02" && pattern(digits) != listOf(2)) {
                return false
            }
            return frequency(consecutiveOccurrence())
        }
        // These series first need the whole draw's run pattern; LF_05 with targets then passes at
        // once, and the group search ignores positions.
        if (series in setOf("LF_05", "LF_23")) {
            if (pattern(digits) != expected()) {
                return false
            }
            if (series == "LF_05" && targets.isNotEmpty()) {
                return true
            }
            return consecutiveGroups(arity(), true).any { group ->
                val values = values(group)
                subset(values) && target(values)
            }
        }
        if (frequencies.isNotEmpty()) {
            return consecutiveOccurrence() in frequencies
        }

        // Positions or targets narrow the check to particular digits.
        val scoped = positions.isNotEmpty() || targets.isNotEmpty()
        if (series == "LF_YS" && scoped) {
            return consecutiveOccurrence() > 0
        }
        if (series in setOf("LF_02", "LF_03", "LF_04") && scoped) {
            val size = arity()
            // Runs of exactly the series length found in the whole draw.
            val blocks = components(digits).filter { it.size == size }
            when {
                // With three or more positions, the positioned digits must form exactly one run of
                // that length, which must hold a target when targets are set.
                positions.size >= 3 -> {
                    val selected = values(positions)
                    if (pattern(selected) != listOf(size)) {
                        return false
                    }
                    return targets.isEmpty() ||
                        components(selected).any { it.size == size && target(it) }
                }
                // No positions: any run of that length holding a target, where no targets means
                // any run.
                positions.isEmpty() -> return blocks.any(::target)
                // Pairs with targets need such a run plus at least one scored pair.
                size < 3 && targets.isNotEmpty() -> return blocks.isNotEmpty() &&
                    consecutiveOccurrence() > 0
                else -> return blocks.any { block ->
                    target(block) && positions.any { position -> digits[position] in block }
                }
            }
        }

        // LF_YS needs any run at all; other series need the draw's run pattern to equal the
        // expected one.
        if (series == "LF_YS") {
            if (pattern(digits).isEmpty()) {
                return false
            }
        } else if (pattern(digits) != expected()) {
            return false
        }
        // Pairs use consecutiveGroups; larger arities use groups, which takes groups only from the
        // positions when there are enough of them.
        return (if (arity() == 2) consecutiveGroups(2) else groups(arity())).any { group ->
            val values = values(group)
            subset(values) && target(values)
        }
    }

    /**
     * Index combinations in lexicographic order that keep the source order: [0,1,2] with size 2
     * gives [0,1], [0,2], [1,2]. A size above the source length gives an empty list, and size 0
     * gives one empty list.
     */
    private fun combinations(source: List<Int>, size: Int): List<List<Int>> {
        if (size > source.size) {
            return emptyList()
        }
        val result = mutableListOf<List<Int>>()

        fun visit(start: Int, selected: List<Int>) {
            if (selected.size == size) {
                result.add(selected)
                return
            }
            // Last start index that still leaves room for the remaining picks; a source of size 3
            // with size 2 and nothing selected gives 1.
            val last = source.size - (size - selected.size)
            for (index in start..last) {
                visit(index + 1, selected + source[index])
            }
        }

        visit(0, emptyList())
        return result
    }
}
