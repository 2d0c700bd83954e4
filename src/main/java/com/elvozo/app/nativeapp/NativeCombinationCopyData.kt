/*
 * Builds calculator tickets and copyable text from combination rows, and checks manually typed
 * number lines. ticket wraps one play's rows in a single group, and selectionTicket groups
 * selected entries by play. parseManual checks raw text against each game's zone rules and returns
 * either normalized, deduplicated lines or the first error it meets.
 */
package com.elvozo.app.nativeapp

object NativeCombinationCopyData {
    fun pageText(rows: List<String>): String {
        return rows.joinToString("\n")
    }

    fun ticket(
        gameName: String,
        playName: String,
        totalCount: Long,
        multiplier: Int,
        rows: List<String>,
    ): NativeCalculatorTicket {
        return NativeCalculatorTicket(
            gameName,
            multiplier,
            listOf(
                NativeCalculatorTicket.Group(
                    playName,
                    totalCount,
                    rows,
                ),
            ),
        )
    }

    /**
     * Groups keep the order in which each play first appears; entries (A,2), (B,1), (A,3) give
     * group A with count 5 and both A rows, then group B with count 1.
     */
    internal fun selectionTicket(
        gameName: String,
        tickets: List<NativeTicketSelection.Entry>,
        multiplier: Int,
    ): NativeCalculatorTicket {
        return NativeCalculatorTicket(
            gameName,
            multiplier,
            tickets
                .groupBy { entry -> entry.play }
                .map { (playName, groupEntries) ->
                    NativeCalculatorTicket.Group(
                        playName,
                        groupEntries.sumOf { entry -> entry.count },
                        groupEntries.map { entry -> entry.numbers },
                    )
                },
        )
    }

    fun parseManual(
        game: String,
        raw: String,
        playPick: Int,
    ): NativeManualCombinationInput {
        val compact = raw.trim()
        if (compact.isBlank()) {
            return NativeManualCombinationInput(false, error = "请输入号码")
        }
        // Only digits, whitespace, ASCII or full-width commas and semicolons, plus signs and bars
        // pass; commas and spaces just separate numbers, which are later pulled out as digit runs.
        if (!Regex("^[0-9\\s,，;；+|｜]+$").matches(compact)) {
            return NativeManualCombinationInput(false, error = "号码中包含非法字符")
        }
        // Each zone: (numbers to pick, minimum, maximum)
        val zones = when (game) {
            "ssq" -> listOf(Triple(6, 1, 33), Triple(1, 1, 16))
            "kl8" -> listOf(Triple(playPick.coerceIn(1, 15), 1, 80))
            "dlt" -> listOf(Triple(5, 1, 35), Triple(2, 1, 12))
            else -> return NativeManualCombinationInput(false, error = "不支持的组合彩种")
        }
        // Semicolons split entries the same way newlines do, so "1 2;3 4" becomes two lines.
        val rawLines = compact.split(Regex("[\\r\\n;；]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val normalized = mutableListOf<String>()
        rawLines.forEachIndexed { index, line ->
            val lineNumber = index + 1
            // kl8 has a single zone, so the whole line is one part; other games split on + or a
            // bar.
            val parts = if (game == "kl8") listOf(line) else line.split(Regex("\\s*[+|｜]\\s*"))
            if (parts.size != zones.size) {
                return NativeManualCombinationInput(
                    false,
                    error = "第${lineNumber}行分区数量不正确，请使用 + 分隔",
                )
            }
            val segments = parts.mapIndexed { partIndex, part ->
                val zoneNumber = partIndex + 1
                val (pick, min, max) = zones[partIndex]
                // Digit runs become numbers, so "007" counts as 7.
                val numbers = Regex("\\d+").findAll(part).map { it.value.toIntOrNull() ?: Int.MAX_VALUE }.toList()
                if (numbers.size != pick) {
                    return NativeManualCombinationInput(
                        false,
                        error = "第${lineNumber}行第${zoneNumber}区必须输入${pick}个号码",
                    )
                }
                if (numbers.distinct().size != numbers.size) {
                    return NativeManualCombinationInput(
                        false,
                        error = "第${lineNumber}行第${zoneNumber}区存在重复号码",
                    )
                }
                // This check runs after the count and duplicate checks, so those errors are
                // reported first.
                numbers.firstOrNull { number -> number !in min..max }?.let { number ->
                    return NativeManualCombinationInput(
                        false,
                        error = "第${lineNumber}行号码${number}超出${min}-${max}范围",
                    )
                }
                // Zone numbers are sorted and zero-padded, so "5 3" becomes "03 05".
                numbers.sorted().joinToString(" ") { number ->
                    number.toString().padStart(2, '0')
                }
            }
            normalized.add(segments.joinToString(" + "))
        }
        // Lines that match after normalization count as duplicates; "2 1+3" and "1 2 + 3" leave
        // one line with duplicateCount 1.
        val unique = normalized.distinct()
        return NativeManualCombinationInput(
            valid = true,
            rows = unique,
            duplicateCount = normalized.size - unique.size,
        )
    }
}
