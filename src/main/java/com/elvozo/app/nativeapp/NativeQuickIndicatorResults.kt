/*
 * Turns pasted text and recent draw rows into number sets, number groups and indicator conditions
 * for quick selection. Text parsers split input into rows or tokens and check values against the
 * zone ranges that NativeOmissionData gives for a game; some collect row errors, others throw
 * through require. Parsed groups can be extended with derived overlap groups, and each group
 * becomes a digit or lotto condition through NativeQuickIndicatorData. The draw-based functions
 * read the newest rows at the end of the list, and digit-number generation calls the push preview
 * before it enumerates every fixed-width digit string.
 */
package com.elvozo.app.nativeapp

object NativeQuickIndicatorResults {
    fun kl8Counts(size: Int, previous: Int, fixed: Boolean): Set<Int> {
        // The ceiling is clamped to 1..19 and never exceeds size. For example, size 10 and
        // previous 0 give {0}; size 70 and previous 0 give lower 10 and, when not fixed, 10..20;
        // previous 25 with size 30 gives 19..20.
        val ceiling = 19.coerceAtMost(size).coerceAtLeast(1)
        val dynamicRange = previous == 0 && size <= 60
        val lower = when {
            previous == 0 -> 0.coerceAtLeast(size - 60)
            else -> previous.coerceIn(1, ceiling)
        }
        val values = if (fixed || dynamicRange) {
            sortedSetOf(lower)
        } else {
            (lower..20.coerceAtMost(size)).toSortedSet()
        }
        return values
    }

    fun formatDigitNumbers(game: String, numbers: List<String>): String {
        // pl5 rows hold ten numbers and other games hold five; a row with more than five is
        // printed as two blocks separated by a wide gap.
        val rows = numbers.chunked(if (game == "pl5") 10 else 5)
        return buildString {
            rows.forEachIndexed { index, row ->
                if (index > 0) append(if (index % 5 == 0) "\n\n" else "\n")
                append(row.take(5).joinToString("  "))
                if (row.size > 5) {
                    append("      ")
                    append(row.drop(5).joinToString("  "))
                }
            }
        }
    }

    fun lottoInput(text: String, game: String, zoneKey: String): NativeQuickLottoInput {
        val zone = NativeOmissionData.zonesForGame(game).first { it.key == zoneKey }
        val groups = mutableListOf<Set<Int>>()
        val errors = mutableListOf<String>()
        // Rows are split on line breaks and on ASCII or full-width semicolons, and blank rows are
        // skipped, so row numbers in messages count only non-blank rows.
        text.split(Regex("[\\r\\n;；]+")).filter { it.isNotBlank() }.forEachIndexed { index, raw ->
            val row = index + 1
            // The regex takes runs of one or two digits, so "123" yields 12 and 3.
            val values = Regex("[0-9]{1,2}").findAll(raw).map { it.value.toInt() }.toList()
            val valid = values.isNotEmpty() && values.all { it in zone.minimum..zone.maximum }
            // A bad row only adds a message and parsing continues; repeated numbers within a row
            // collapse in the sorted set.
            if (valid) groups += values.toSortedSet()
            else errors += "第${row}组号码须在${zone.minimum}至${zone.maximum}"
        }
        return NativeQuickLottoInput(groups, errors)
    }

    fun parseKl8(text: String): NativeQuickParsedNumbers {
        // Full-width digits are turned into ASCII digits first.
        val normalized = text.map { char ->
            if (char in '０'..'９') ('0' + (char - '０')) else char
        }.joinToString("")
        val numbers = sortedSetOf<Int>()
        val invalid = mutableListOf<String>()
        var duplicateCount = 0
        // Tokens are digit runs or runs of anything other than digits, whitespace and the listed
        // separators, and each non-digit token is recorded as invalid.
        Regex("[0-9]+|[^0-9\\s,，、;；/|]+").findAll(normalized).forEach { match ->
            val token = match.value
            if (token.first().isDigit()) {
                // Digit runs are read in pairs: "0512" gives 5 and 12, and "123" gives 12 and 3. A
                // value outside 1..80, such as "00", is invalid, and a value already in the set is
                // counted as a duplicate.
                token.chunked(2).forEach { raw ->
                    val value = raw.toInt()
                    if (value in 1..80) {
                        if (!numbers.add(value)) duplicateCount++
                    } else invalid += raw
                }
            } else invalid += token
        }
        return NativeQuickParsedNumbers(numbers, invalid, duplicateCount)
    }

    fun pasteDefaults(size: Int): Pair<Int, Boolean> {
        require(size in 1..80) { "请输入有效号码" }
        // Sizes 1..3 return the size itself with true, sizes 4..10 return 3 with false, and sizes
        // 11..80 return 5 with false.
        val suggested = when {
            size <= 3 -> size to true
            size <= 10 -> 3 to false
            else -> 5 to false
        }
        return suggested
    }

    fun groups(text: String, game: String, zoneKey: String): List<NativeQuickNumberGroup> {
        val digit = game in setOf("fc3d", "pl3", "pl5")
        val zone = NativeOmissionData.zonesForGame(game).first { it.key == zoneKey }
        return text.split(Regex("[\\r\\n;；]+")).filter { it.isNotBlank() }.mapIndexed { index, raw ->
            val row = index + 1
            // A row such as "1 2 3=2" holds numbers and a requested count, and more than one "="
            // is rejected.
            val pieces = raw.trim().split("=")
            require(pieces.size <= 2) { "第${row}组出N格式应为号码=个数" }
            val numberText = pieces[0].trim()
            val tokens = numberText.split(Regex("[\\s,，、/|]+"))
            // An empty number part or a leading separator leaves an empty token, which fails this
            // check.
            require(tokens.all { it.matches(Regex("[0-9]+")) }) { "第${row}组包含非数字" }
            // Digit games read every character of a token as its own digit.
            val numbers = if (digit) {
                // For digit games, "123" becomes {1, 2, 3}.
                tokens.flatMap { token -> token.map { it - '0' } }.toSortedSet()
            } else {
                // A token too long for Int becomes -1 and is then rejected by the range check.
                tokens.map { it.toIntOrNull() ?: -1 }.toSortedSet()
            }
            require(numbers.isNotEmpty() && numbers.all { it in zone.minimum..zone.maximum }) {
                "第${row}组号码须在${zone.minimum}至${zone.maximum}"
            }
            // In other games the requested count cannot exceed the number of distinct numbers in
            // the group.
            val maximum = if (digit) zone.drawCount else minOf(zone.drawCount, numbers.size)
            // Without "=" the count defaults to 1, but the stored requestedHit stays null, so
            // groupResults can tell an explicit count from a default one.
            val requested = if (pieces.size == 2) pieces[1].trim().toIntOrNull() ?: -1 else 1
            require(requested in 0..maximum) { "第${row}组出N须为0至${maximum}" }
            NativeQuickNumberGroup("第${row}组", numbers, requested, if (pieces.size == 2) requested else null)
        }
    }

    fun groupResults(groups: List<NativeQuickNumberGroup>, defaultHit: Int = 1): List<NativeQuickNumberGroup> {
        require(groups.size >= 2) { "请至少输入两组号码，每行一组" }
        val allValues = groups.flatMap { it.numbers }
        val counts = allValues.groupingBy { it }.eachCount()
        // The first group with an explicit count sets the hit for every derived group.
        val hit = groups.firstNotNullOfOrNull { it.requestedHit } ?: defaultHit
        // The counts are per value across all groups. For {1,2} and {2,3}, "共同" is {2}, "不同" is
        // {1,3}, "相同0次" is {1,3} and "相同1次" is {2}.
        val derived = listOf(
            NativeQuickNumberGroup("共同", counts.filterValues { it == groups.size }.keys.toSortedSet(), hit),
            NativeQuickNumberGroup("不同", counts.filterValues { it < groups.size }.keys.toSortedSet(), hit),
        ) + (1..groups.size).map { occurrence ->
            NativeQuickNumberGroup(
                "相同${occurrence - 1}次",
                counts.filterValues { it == occurrence }.keys.toSortedSet(),
                hit,
            )
        }
        return groups + derived
    }

    fun groupCondition(game: String, zone: String, group: NativeQuickNumberGroup): NativeQuickIndicatorCondition {
        require(group.numbers.isNotEmpty()) { "${group.label}没有号码" }
        return if (game in setOf("fc3d", "pl3", "pl5")) {
            NativeQuickIndicatorData.digitCondition(
                game = game,
                form = "DM",
                series = "DM",
                values = group.numbers,
                frequencies = setOf(group.hitCount),
            )
        } else {
            // Only the ssq red zone and the dlt front zone use "above"; every other zone uses
            // "fixed".
            val placement = if ((game == "ssq" && zone == "red") || (game == "dlt" && zone == "front")) "above" else "fixed"
            NativeQuickIndicatorData.lottoCondition(game, zone, group.numbers, group.hitCount, placement)
        }
    }

    fun pushPreview(rows: List<NativeDrawRow>, condition: NativeQuickIndicatorCondition): NativeQuickPushPreview {
        // Positions are stored 1-based and converted to indexes here; an empty list means the
        // first star positions.
        val positions = if (condition.positions.isEmpty()) (0 until condition.star).toList()
        else condition.positions.sorted().map { it - 1 }
        // Push mode "3" uses a fixed window of the last three rows.
        val automatic = condition.pushMode != "3"
        // Automatic mode picks the shortest recent window whose positions show 7 distinct digits.
        val windowSize = if (automatic) {
            (2..minOf(5, rows.size)).firstOrNull { size ->
                rows.takeLast(size).flatMap { row ->
                    positions.mapNotNull { row.values.getOrNull(it)?.toIntOrNull() }
                }.toSet().size == 7
            }
        } else {
            3.takeIf { rows.size >= 3 }
        } ?: return NativeQuickPushPreview(emptyList(), emptySet())
        val window = rows.takeLast(windowSize)
        // Every row in the chosen window must have a parsable value at each position, otherwise
        // this throws.
        window.forEach { row ->
            val complete = positions.mapNotNull { row.values.getOrNull(it)?.toIntOrNull() }.size == positions.size
            require(complete) { "推动窗口开奖不完整" }
        }
        val firstValues = positions.mapNotNull { window.first().values.getOrNull(it)?.toIntOrNull() }.toSet()
        val laterValues = window.drop(1).flatMap { row ->
            positions.mapNotNull { row.values.getOrNull(it)?.toIntOrNull() }
        }.toSet()
        // The result is the digits of the oldest window row that appear in no later row. For
        // example, window rows 123 and 456 give {1, 2, 3}.
        return NativeQuickPushPreview(window, firstValues - laterValues)
    }

    fun officialDropNumbers(rows: List<NativeDrawRow>, condition: NativeQuickIndicatorCondition): Set<Int> {
        // At least lag + 1 rows are needed so that the row lag steps before the last one exists.
        require(rows.size > condition.lag) { "至少需要${condition.lag + 1}期开奖才能复制实际掉号" }
        val zone = NativeOmissionData.zonesForGame(condition.game).first { it.key == condition.zoneKey }
        // A row's own entry for the zone key is preferred; otherwise the zone is sliced out of the
        // flat values by offset and draw count.
        fun values(row: NativeDrawRow) = (row.zones[zone.key] ?: row.values.drop(zone.offset).take(zone.drawCount))
            .mapNotNull { it.toIntOrNull() }.toSet()
        // With lag 1, a latest draw of {3,7,9} and a previous draw of {7,9,11} give {7,9}, further
        // limited to selectedNumbers when that set is not empty.
        return values(rows.last()).intersect(values(rows[rows.lastIndex - condition.lag]))
            .filter { condition.selectedNumbers.isEmpty() || it in condition.selectedNumbers }.toSortedSet()
    }

    fun digitNumbers(rows: List<NativeDrawRow>, condition: NativeQuickIndicatorCondition): List<String> {
        // Pasted numbers are returned directly, before the game check.
        if (condition.kind == "digit-paste") return condition.pastedNumbers.sorted()
        require(condition.game in setOf("fc3d", "pl3", "pl5")) { "仅数字彩生成单式号码" }
        val positions = if (condition.positions.isEmpty()) (0 until condition.star).toList()
        else condition.positions.sorted().map { it - 1 }
        val dropNumbers = if (condition.kind == "digit-drop") {
            require(rows.size >= condition.lag) { "至少需要${condition.lag}期开奖生成下期待选号码" }
            // With lag 1 the reference is the latest row.
            rows[rows.size - condition.lag].values.mapNotNull { it.toIntOrNull() }.let { values ->
                require(values.size == condition.star) { "参照期开奖不完整" }
                positions.map { values[it] }.toSet()
            }
        } else emptySet()
        if (condition.kind == "digit-push") {
            // This only checks that a push window exists; the filter below matches on pushDigit.
            require(pushPreview(rows, condition).rows.isNotEmpty()) { "当前没有符合条件的胆推动窗口" }
        }
        // Star 5 enumerates 00000..99999, and any other star enumerates 0..999 zero-padded to star
        // width.
        val end = if (condition.star == 5) 100_000 else 1_000
        return (0 until end).map { value -> value.toString().padStart(condition.star, '0') }.filter { number ->
            when (condition.kind) {
                "digit-drop" -> {
                    // For example, drop digits {1,2} with all three positions make "123" count 2,
                    // and the number is kept when 2 is in counts.
                    val count = positions.count { position ->
                        val digit = number[position] - '0'
                        digit in dropNumbers && (condition.values.isEmpty() || digit in condition.values)
                    }
                    count in condition.counts
                }
                "digit-push" -> positions.any { number[it] - '0' == condition.pushDigit }
                else -> NativeQuickIndicatorData.rawOccurrence(
                    NativeDrawRow("", "", number.map { it.toString() }), condition,
                ) > 0
            }
        }
    }
}
