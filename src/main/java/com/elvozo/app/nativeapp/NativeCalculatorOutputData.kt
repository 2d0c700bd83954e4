/*
 * Turns ticket strings and JSON calculation results into multi-line display text,
 * NativeCalculatorTicket print groups, manual-input validation results and image heights. Every
 * ticket path first runs cleanTickets, so trimming, whitespace collapsing and blank removal happen
 * before any chunking or counting. The historical functions read a result JSONObject only through
 * opt accessors, so missing keys yield defaults instead of exceptions. historicalTicket rewrites
 * each result item, historicalExpandedCounts derives a count per item, and historicalPrintTicket
 * feeds both into ticket. The object keeps no mutable state.
 */
package com.elvozo.app.nativeapp

import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

object NativeCalculatorOutputData {

    /**
     * Chunks the cleaned tickets into rows of perLine entries; in the ten-per-row branch a row
     * shows its first five entries and the rest after a six-space gap, and a row of five or fewer
     * shows only the front part.
     */
    fun formatNumbers(numbers: List<String>, game: String): String {
        val clean = numbers.cleanTickets()
        val perLine = if (game == "") 10 else 5
        return clean.chunked(perLine).mapIndexed { index, row ->
            var line = if (game == "") {
                val front = row.take(5).joinToString("  ")
                val back = row.drop(5).joinToString("  ")
                if (back.isBlank()) front else "$front      $back"
            } else {
                row.joinToString("  ")
            }
            // Adds a blank line after every fifth row unless that row ends the list: with 30
            // tickets at 5 per row, index 4 gives 25 < 30 so a gap follows, while with exactly 25
            // tickets no trailing gap is added.
            if ((index + 1) % 5 == 0 && (index + 1) * perLine < clean.size) line += "\n"
            line
        }.joinToString("\n")
    }

    /**
     * One ticket per line, with an extra newline after every fifth ticket unless it is the last.
     */
    fun formatCompoundNumbers(tickets: List<String>): String = tickets.cleanTickets().mapIndexed { index, ticket ->
        if ((index + 1) % 5 == 0 && index + 1 < tickets.size) "$ticket\n" else ticket
    }.joinToString("\n")

    /**
     * Rows of ten become blocks of five rows separated by a blank line; filtering out the empty
     * back part keeps a row of five or fewer from ending in a four-space gap.
     */
    fun formatTicketRows(tickets: List<String>): String = tickets.cleanTickets()
        .chunked(10)
        .chunked(5)
        .joinToString("\n\n") { block ->
            block.joinToString("\n") { row ->
                val front = row.take(5)
                val back = row.drop(5)
                listOf(front, back).filter(List<String>::isNotEmpty).joinToString("    ") { part ->
                    part.joinToString("  ")
                }
            }
        }

    /**
     * Counts are used only when expandedCounts lines up one-to-one with the cleaned tickets, each
     * raised to at least 1; otherwise total falls back to ticketCount floored at zero. Example:
     * two tickets with counts [3, 0] give [3, 1] and total 4.
     */
    fun ticket(
        gameName: String,
        playName: String,
        tickets: List<String>,
        expandedCounts: List<Int> = emptyList(),
        ticketCount: Int = tickets.size,
        multiplier: Int = 1,
        compound: Boolean = false,
    ): NativeCalculatorTicket {
        val clean = tickets.cleanTickets()
        val counts = if (expandedCounts.size == clean.size) expandedCounts.map { it.coerceAtLeast(1).toLong() } else emptyList()
        val total = counts.sum().takeIf { it > 0 } ?: ticketCount.coerceAtLeast(0).toLong()
        val advancedIndices = clean.indices.filter { clean[it].startsWith("") }
        if (compound && advancedIndices.isNotEmpty()) {
            val normalIndices = clean.indices.filterNot { clean[it].startsWith("") }
            // Each compound ticket contributes its individual choices to a separate group
            val advancedChoices = advancedIndices.flatMap { index ->
                clean[index].removePrefix("").trim().split(*charArrayOf()).filter(String::isNotBlank)
            }
            // Each individual choice is counted as one unit in the separate group.
            val advancedTotal = advancedChoices.size.toLong()
            val groups = mutableListOf<NativeCalculatorTicket.Group>()
            // A plain group is added only when some tickets are not in the split set; its count is
            // the sum of their aligned counts, or else the total minus the split choices floored
            // at zero, so total 10 with 4 choices gives 6.
            if (advancedIndices.size < clean.size) {
                val normalTotal = if (counts.isNotEmpty()) normalIndices.sumOf { counts[it] } else (total - advancedTotal).coerceAtLeast(0L)
                groups += NativeCalculatorTicket.Group(
                    play = playName.replace("无损混合组票", ""),
                    count = normalTotal,
                    numbers = normalIndices.map { clean[it] },
                )
            }
            // The split-choice group is always appended last.
            groups += NativeCalculatorTicket.Group(
                play = "",
                count = advancedTotal,
                numbers = advancedChoices,
            )
            return NativeCalculatorTicket(gameName = gameName, multiplier = multiplier, groups = groups)
        }
        // Each count is doubled; equal values print once, otherwise the formatted minimum and
        // maximum are concatenated, so counts [2, 3] give "4" followed by "6", and no counts
        // default to [1] giving "2". Non-compound tickets get null.
        val expandedCountText = if (compound) {
            val expanded = counts.ifEmpty { listOf(1L) }.map { it * 2 }
            if (expanded.distinct().size == 1) formatCount(expanded.first()) else formatCount(expanded.min()) + formatCount(expanded.max())
        } else null
        return NativeCalculatorTicket(
            gameName = gameName,
            multiplier = multiplier,
            groups = listOf(NativeCalculatorTicket.Group(playName, total, clean, expandedCountText)),
        )
    }

    /**
     * Accepts digits separated by whitespace or ASCII and full-width commas and semicolons; any
     * other character makes the input invalid.
     */
    fun parseManualDigits(raw: String, width: Int): NativeManualDigitInput {
        val value = raw.trim()
        if (value.isBlank()) return NativeManualDigitInput(false, null, 0, "")
        if (!Regex("^[0-9\\s,，;；]+$").matches(value)) return NativeManualDigitInput(false, null, 0, "")
        val tokens = Regex("[\\s,，;；]+").split(value).filter(String::isNotBlank)
        // Input made only of separators passes the character check but leaves no tokens.
        if (tokens.isEmpty()) return NativeManualDigitInput(false, null, 0, "")
        // Every token must be exactly width digits; only the first offending token goes into the
        // error text, after the width.
        tokens.firstOrNull { !Regex("^[0-9]{${width}}\$").matches(it) }
            ?.let { return NativeManualDigitInput(false, null, 0, "$width$it") }
        // Keeps first-seen order and reports how many tokens were repeats: "123, 123;456" with
        // width 3 gives [123, 456] and 1 duplicate.
        return tokens.distinct().let { distinct ->
            NativeManualDigitInput(true, distinct, tokens.size - distinct.size, null)
        }
    }

    fun conditionText(index: Int, included: Boolean, formLabel: String, seriesLabel: String, positions: List<Int>, values: List<Int>, frequencies: List<Int>): String = buildString {
        // Numbering is 1-based, so index 0 prints as "1. ".
        append("${index + 1}. ")
        append(if (included) "" else "")
        append("")
        append(formLabel)
        append("/")
        append(seriesLabel)
        append("")
        append(positions.joinToString(",").ifBlank { "" })
        append("")
        append(values.joinToString(",").ifBlank { "" })
        append("")
        append(frequencies.joinToString(",").ifBlank { "" })
    }

    fun historicalDisplayText(result: JSONObject, custom: Boolean): String {
        // An invalid result yields only its error text, with a built-in default message when the
        // error key is missing.
        if (!result.optBoolean("valid")) return (if (result.optString("status") == "noMatch") "" else "") + result.optString("error", "没有找到符合条件的号码")
        val gameName = result.optString("gameName")
        val playName = result.optString("playName")
        val lines = mutableListOf<String>()
        if (custom) {
            val prefix = if (result.optString("gameKey") in setOf("kl8", "ssq", "dlt")) {
                "$gameName$playName${result.optInt("historyPeriodCount")}${result.optInt("recentPeriodCount")}"
            } else {
                "$gameName$playName \u00b7 \u5b98\u65b9\u4e2d\u5956\u987b\u5b8c\u6574\u547d\u4e2d${result.optInt("width", 3)}${result.optInt("historyPeriodCount")}${result.optInt("recentPeriodCount")}"
            }
            lines += prefix
        } else {
            lines += "$gameName$playName${result.optInt("rowCount")}"
        }
        // The scope note is added only when present and non-blank.
        result.optString("scopeNote").takeIf(String::isNotBlank)?.let(lines::add)
        val results = result.optJSONArray("results")
        for (index in 0 until (results?.length() ?: 0)) {
            // Non-object entries are skipped while the loop index keeps advancing.
            val item = results?.optJSONObject(index) ?: continue
            val ticketText = historicalTicket(result, item)
            val prefix = if (playName.startsWith("")) "" else "${(index + 1).toString().padStart(3, '0')} | "
            lines += "$prefix$ticketText${item.optInt("historyHitCount")}${item.optInt("recentHitCount")}${item.optInt("currentOmission")}期 | 历史最大遗漏${item.optInt("maximumOmission")}"
        }
        return lines.joinToString("\n")
    }

    fun historicalNumbers(result: JSONObject): String {
        val tickets = historicalTickets(result)
        val playName = result.optString("playName")
        return when {
            // Play names containing "复式" use the one-ticket-per-line layout; all others are laid
            // out by gameKey.
            playName.contains("复式") -> formatCompoundNumbers(tickets)
            else -> formatNumbers(tickets, result.optString("gameKey"))
        }
    }

    /**
     * historicalTickets drops blank tickets but historicalExpandedCounts does not, so when any
     * item yields a blank ticket the sizes differ and ticket uses the summed count as its total
     * instead of per-ticket counts.
     */
    fun historicalPrintTicket(result: JSONObject, multiplier: Int, suffix: String): NativeCalculatorTicket {
        val playName = result.optString("playName")
        val tickets = historicalTickets(result)
        val counts = historicalExpandedCounts(result)
        return ticket(
            gameName = result.optString("gameName"),
            playName = playName + suffix,
            tickets = tickets,
            expandedCounts = counts,
            ticketCount = counts.sum(),
            multiplier = multiplier,
            compound = playName.contains("复式"),
        )
    }

    /**
     * 348 plus 46 per non-blank line and 24 per blank line, never below 1920: ten non-blank lines
     * give 808, so 1920 is returned.
     */
    fun promotionHeight(text: String): Int = maxOf(PROMOTION_MIN_HEIGHT, 348 + text.lineSequence().sumOf { line -> if (line.isBlank()) 24 else 46 })

    /**
     * 320 plus 58 per non-blank line and 24 per blank line, never below 1280: twenty non-blank
     * lines give 1480.
     */
    fun ticketHeight(text: String): Int = maxOf(TICKET_MIN_HEIGHT, 320 + text.lineSequence().sumOf { line -> if (line.isBlank()) 24 else 58 })

    /**
     * Null or non-object entries and items whose ticket text is blank are omitted.
     */
    fun historicalTickets(result: JSONObject): List<String> {
        val results = result.optJSONArray("results")
        return (0 until (results?.length() ?: 0)).mapNotNull { index ->
            results?.optJSONObject(index)?.let { historicalTicket(result, it) }?.takeIf(String::isNotBlank)
        }
    }

    /**
     * For "N码复式", the distinct digits in the first bracket tag are raised to width, so "[123]"
     * with width 2 gives 9. For "定位复式", the distinct-digit counts of all bracket groups are
     * multiplied, so "[12][345]" gives 6. Other play names count 1 per item.
     */
    fun historicalExpandedCounts(result: JSONObject): List<Int> {
        val playName = result.optString("playName")
        val results = result.optJSONArray("results")
        return (0 until (results?.length() ?: 0)).mapNotNull { index ->
            val ticket = results?.optJSONObject(index) ?: return@mapNotNull null
            val tag = Regex("""\[([0-9]+)]""").find(ticket.optString("ticketText"))
            when {
                playName.startsWith("N码复式") -> pow(tag?.groupValues?.get(1).orEmpty().toSet().size, result.optInt("width", 1))
                playName.startsWith("定位复式") -> Regex("""\[([0-9]+)]""").findAll(ticket.optString("ticketText"))
                    .map { it.groupValues[1].toSet().size }
                    .toList()
                    .takeIf(List<Int>::isNotEmpty)
                    ?.fold(1) { total, value -> total * value }
                    ?: historicalTicket(result, ticket).split(*charArrayOf())
                        .filter(String::isNotBlank)
                        .fold(1) { total, token -> total * token.filter(Char::isDigit).toSet().size.coerceAtLeast(1) }
                else -> 1
            }
        }
    }

    /**
     * For "定位复式", bracketed digit groups that pass NumberRules.digitsPoolValid are joined with "/"
     * when their number equals width, so "[12][3]" with width 2 becomes "12/3". Other play names
     * keep the item's text unchanged.
     */
    private fun historicalTicket(result: JSONObject, item: JSONObject): String {
        val ticketText = item.optString("ticketText")
        val playName = result.optString("playName")
        return if (playName.startsWith("定位复式")) {
            val groups = Regex("""\[([0-9]+)]""").findAll(ticketText)
                .map { match -> match.groupValues[1].filter(Char::isDigit) }
                .filter(NumberRules::digitsPoolValid)
                .toList()
            if (groups.size == result.optInt("width")) groups.joinToString("/") else ticketText.removePrefix("").replace(Regex(""), "$1").replace(Regex(""), "/")
        } else ticketText
    }

    /**
     * Trims each entry, collapses whitespace runs to one space and drops blanks: " 01  02 "
     * becomes "01 02".
     */
    private fun List<String>.cleanTickets(): List<String> = map { it.trim().replace(Regex("\\s+"), " ") }.filter(String::isNotBlank)

    /**
     * Multiplies base by itself exponent times; a zero or negative exponent gives 1.
     */
    private fun pow(base: Int, exponent: Int): Int = (0 until exponent.coerceAtLeast(0)).fold(1) { value, _ -> value * base }

    /**
     * Uses Chinese-locale integer grouping, so 12345 prints as "12,345".
     */
    private fun formatCount(value: Number): String = NumberFormat.getIntegerInstance(Locale.CHINA).format(value)

    const val IMAGE_WIDTH = 1080
    /**
     * Lower bounds applied by ticketHeight and promotionHeight.
     */
    const val TICKET_MIN_HEIGHT = 1280
    const val PROMOTION_MIN_HEIGHT = 1920

}
