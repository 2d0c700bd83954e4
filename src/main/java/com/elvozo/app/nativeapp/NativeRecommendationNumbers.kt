/*
 * Turns one recommendation row into display groups of numbers: prediction groups with their hits
 * marked, and draw groups with the draw numbers that those predictions matched. draw checks
 * resultNumbers against the shape of the game and yields nothing when the shape is wrong.
 * predictions reads the first rule format it finds, in a fixed order, and uses the shared group
 * helper to mark hits. drawGroups calls predictions again to decide which draw positions to mark.
 * The only shared state is the fixed zone and name tables.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeRecommendationNumbers {
    /**
     * highlighted holds indices into values. matchedDigits maps a value index to character
     * positions inside that string. tickets marks groups whose hits light up the whole draw at
     * once in drawGroups.
     */
    data class Group(
        val label: String,
        val values: List<String>,
        val highlighted: Set<Int> = emptySet(),
        val matchedDigits: Map<Int, Set<Int>> = emptyMap(),
        val tickets: Boolean = false,
        val separator: String = " "
    )

    /**
     * count numbers are taken in order from the draw, each distinct and in 1..max. key matches
     * JSON keys under selectionRules, and label also serves as the label prefix that drawGroups
     * matches on.
     */
    private data class Zone(val key: String, val label: String, val count: Int, val max: Int)
    private val zones = mapOf(
        "ssq" to listOf(Zone("red", "红球", 6, 33), Zone("blue", "蓝球", 1, 16)),
        "dlt" to listOf(Zone("front", "前区", 5, 35), Zone("back", "后区", 2, 12))
    )
    private val gameNames = mapOf(
        "fc3d" to "福彩3D", "pl3" to "排列3", "pl5" to "排列5", "kl8" to "快乐8",
        "ssq" to "双色球", "dlt" to "超级大乐透", "jc" to "竞彩"
    )
    /**
     * lottery wins. gameKey is used only when lottery is missing or blank, since optString returns
     * an empty string for a missing key.
     */
    private fun game(row: JSONObject) = row.optString("lottery").ifBlank { row.optString("gameKey") }

    /**
     * Unknown or missing game keys fall back to a placeholder name.
     */
    fun name(row: JSONObject) = gameNames[game(row)] ?: "彩种待确认"

    /**
     * A null array gives an empty list, and numeric items come back in their string form.
     */
    private fun values(array: JSONArray?) = array?.let { items -> (0 until items.length()).map { items.optString(it) } }.orEmpty()

    private fun draw(row: JSONObject): List<Int> {
        // If any item fails to parse, the whole draw is rejected rather than used in part:
        // ["05","x"] gives 1 number against 2 items, so the result is empty.
        val numbers = values(row.optJSONArray("resultNumbers")).mapNotNull { it.toIntOrNull() }
        if (numbers.size != values(row.optJSONArray("resultNumbers")).size) return emptyList()
        val key = game(row)
        // kl8 needs 20 distinct numbers in 1..80. pl5 needs 5 digits, and pl3 and fc3d need 3
        // digits, each in 0..9. Any other key, jc included, never yields a draw.
        val valid = when (key) {
            "kl8" -> numbers.size == 20 && numbers.toSet().size == 20 && numbers.all { it in 1..80 }
            "pl3", "pl5", "fc3d" -> numbers.size == (if (key == "pl5") 5 else 3) && numbers.all { it in 0..9 }
            "ssq", "dlt" -> {
                // offset walks the zones in listed order. For ssq that is 6 distinct numbers in
                // 1..33, then 1 in 1..16. A number may repeat across zones but not within one
                // zone.
                var offset = 0
                numbers.size == 7 && zones.getValue(key).all { zone ->
                    val part = numbers.subList(offset, offset + zone.count)
                    offset += zone.count
                    part.toSet().size == zone.count && part.all { it in 1..zone.max }
                }
            }
            else -> false
        }
        return if (valid) numbers else emptyList()
    }

    /**
     * Only one-character values gain a zero, so "7" becomes "07" and "12" stays as it is.
     */
    private fun display(values: List<String>, padded: Boolean) = if (padded) values.map { it.padStart(2, '0') } else values

    /**
     * Returns nothing without a valid draw. Hits are marked only on unlocked, unarchived and
     * permitted rows that are settled as hit or miss. Sum, span and kill rules are excluded
     * because their values are not draw numbers to mark.
     */
    fun drawGroups(row: JSONObject): List<Group> {
        val game = game(row)
        val draw = draw(row)
        if (draw.isEmpty()) return emptyList()
        val rules = row.optJSONObject("selectionRules")
        // kind takes precedence, and ruleType is read only when kind is blank.
        val rule = rules?.optString("kind").orEmpty().ifBlank { rules?.optString("ruleType").orEmpty() }
        val settledHit = row.optString("resultStatus") in setOf("hit", "miss")
        val canHighlight = !row.optBoolean("locked") &&
            !row.optBoolean("archived") &&
            !row.optBoolean("permissionRequired") &&
            settledHit &&
            !rule.startsWith("sum") &&
            !rule.startsWith("span") &&
            !rule.contains("kill")
        val groups = if (canHighlight) predictions(row) else emptyList()
        val lottoZones = zones[game]
        if (lottoZones == null) {
            // For ticket groups, one hit on any ticket marks every draw position.
            val selected = if (groups.any(Group::tickets)) {
                if (groups.any { it.highlighted.isNotEmpty() }) draw.indices.toSet() else emptySet()
            } else if (rules?.optJSONArray("positions") != null) {
                draw.indices.filter { index ->
                    groups.any { it.label == "推荐第${index + 1}位" && it.highlighted.isNotEmpty() }
                }.toSet()
            } else {
                // Any draw number equal to a matched prediction number is marked, wherever it sits
                // in the draw.
                val values = matchingDigits(rules, groups)
                draw.indices.filter { draw[it] in values }.toSet()
            }
            // kl8 shows padded numbers separated by spaces. Digit games show their digits joined
            // with no separator.
            return listOf(Group(
                if (game == "kl8") "开奖号码（20 个）" else "开奖号码",
                display(draw.map(Int::toString), game == "kl8"),
                selected,
                separator = if (game == "kl8") " " else ""
            ))
        }

        // Builds one group per zone. Prediction groups are picked by the prefix of their label, so
        // the plain, banker and drag groups of a zone all count.
        var offset = 0
        return lottoZones.map { zone ->
            val zoneDraw = draw.subList(offset, offset + zone.count)
            offset += zone.count
            val zoneGroups = groups.filter { it.label.startsWith("推荐${zone.label}") }
            val digits = matchingDigits(rules, zoneGroups)
            Group("开奖${zone.label}", display(zoneDraw.map(Int::toString), true), zoneDraw.indices.filter { zoneDraw[it] in digits }.toSet())
        }
    }

    /**
     * With a pairs rule, each character of a hit pair becomes a number, so "37" gives 3 and 7.
     * Otherwise the whole string is parsed. Each matchedDigits entry adds the digit at its
     * recorded character position.
     */
    private fun matchingDigits(rules: JSONObject?, groups: List<Group>) = groups.flatMap { group ->
        group.highlighted.flatMap { index ->
            if (rules?.optJSONArray("pairs") != null) group.values[index].map(Char::digitToInt)
            else listOfNotNull(group.values[index].toIntOrNull())
        } + group.matchedDigits.flatMap { (index, digits) -> digits.map { group.values[index][it].digitToInt() } }
    }.toSet()

    /**
     * The first format present wins, so the order of the checks decides the result when a rules
     * object carries several arrays. The draw is read only for settled rows, which keeps unsettled
     * rows free of hits.
     */
    fun predictions(row: JSONObject): List<Group> {
        val rules = row.optJSONObject("selectionRules") ?: return emptyList()
        val kind = rules.optString("kind")
        val rule = rules.optString("ruleType")
        val game = game(row)
        val settled = row.optString("resultStatus") in setOf("hit", "miss")
        val draw = if (settled) draw(row) else emptyList()
        val padded = game == "kl8" || zones.containsKey(game)

        val tickets = values(rules.optJSONArray("tickets"))
        // direct-single compares a ticket with the joined draw, so [1,2,3] matches "123". Other
        // rules trust settlementDetail.matchedTickets. Without a draw, no ticket is marked.
        if (tickets.isNotEmpty()) {
            val detail = row.optJSONObject("settlementDetail")
            val matched = values(detail?.optJSONArray("matchedTickets")).toSet()
            val drawText = draw.joinToString("")
            return listOf(Group("推荐号码", tickets, tickets.indices.filter { index ->
                draw.isNotEmpty() && if (rule == "direct-single") tickets[index] == drawText else tickets[index] in matched
            }.toSet(), tickets = true))
        }

        // Groups are sorted by their 1-based position and compared only with the draw digit at
        // that position. That digit is absent when the position is out of range.
        rules.optJSONArray("positions")?.let { positions ->
            val exclude = rule == "position-kill-pool" || kind == "position-kill"
            return (0 until positions.length()).mapNotNull(positions::optJSONObject)
                .sortedBy { it.optInt("position") }.map { item ->
                    val position = item.optInt("position")
                    group(
                        padded,
                        draw,
                        "推荐第${position}位${if (exclude) "杀号" else ""}",
                        values(item.optJSONArray("values")),
                        listOfNotNull(draw.getOrNull(position - 1)),
                        exclude,
                        false
                    )
                }
        }

        // Both the banker and the drag group are compared against the whole draw.
        if (game == "kl8" && rules.optString("playType") == "banker-drag") {
            return listOf(
                group(padded, draw, "推荐胆码", values(rules.optJSONArray("bankers")), draw, false, false),
                group(padded, draw, "推荐拖码", values(rules.optJSONArray("drags")), draw, false, false)
            )
        }

        // Pools apply only to kl8. A true flag at the same index in labeledPools names a 10-value
        // pool "10码复式".
        rules.optJSONArray("pools")?.takeIf { game == "kl8" }?.let { pools ->
            return (0 until pools.length()).map { index ->
                val values = values(pools.optJSONArray(index))
                val labeled = rules.optJSONArray("labeledPools")?.optBoolean(index) == true
                group(
                    padded,
                    draw,
                    if (labeled) "${values.size}码复式" else "推荐号码",
                    values,
                    draw,
                    exclude = false,
                    remove = false
                )
            }
        }

        // drop and take give empty zone slices when the draw is empty, so unsettled lotto rows
        // still list their groups. Groups with no values are removed at the end.
        zones[game]?.let { definitions ->
            var offset = 0
            return definitions.flatMap { zone ->
                val zoneDraw = draw.drop(offset).take(zone.count)
                offset += zone.count
                when {
                    // A kill group is produced only for the zone named by zoneKey.
                    kind == "lotto-kill" -> if (rules.optString("zoneKey") == zone.key) listOf(
                        group(padded, draw, "推荐${zone.label}杀号", values(rules.optJSONArray("values")), zoneDraw, true, false)
                    ) else emptyList()
                    rules.optString("playType") == "banker-drag" -> {
                        val bankers = rules.optJSONObject("bankers")
                        val drags = rules.optJSONObject("drags")
                        listOf(
                            group(padded, draw, "推荐${zone.label}胆码", values(bankers?.optJSONArray(zone.key)), zoneDraw, false, false),
                            group(padded, draw, "推荐${zone.label}拖码", values(drags?.optJSONArray(zone.key)), zoneDraw, false, false)
                        )
                    }
                    else -> {
                        val zoneRows = rules.optJSONArray("zones")
                        // zones may be an array of key and values objects or an object keyed by
                        // zone key.
                        val zoneValues = if (zoneRows != null) {
                            (0 until zoneRows.length()).mapNotNull(zoneRows::optJSONObject)
                                .firstOrNull { it.optString("key") == zone.key }?.optJSONArray("values")
                        } else rules.optJSONObject("zones")?.optJSONArray(zone.key)
                        listOf(group(padded, draw, "推荐${zone.label}", values(zoneValues), zoneDraw, false, false))
                    }
                }
            }.filter { it.values.isNotEmpty() }
        }

        // Each bet is shown as its joined digits. matchedDigits records the positions whose digit
        // appears anywhere in the draw, so bet ["1","5","9"] with draw [5,0,9] records {1,2}. Bets
        // with no match are left out of the map.
        rules.optJSONArray("bets")?.let { bets ->
            val sets = (0 until bets.length()).mapNotNull(bets::optJSONArray).map(::values)
            val matched = sets.mapIndexedNotNull { index, values ->
                values.indices.filter { position -> values[position].toIntOrNull() in draw }.toSet().takeIf { it.isNotEmpty() }
                    ?.let { index to it }
            }.toMap()
            return listOf(Group("参考号码", sets.map { it.joinToString("") }, matchedDigits = matched))
        }

        rules.optJSONArray("pairs")?.let { pairs ->
            val rows = (0 until pairs.length()).mapNotNull(pairs::optJSONArray).map(::values)
            // A pair is marked only when every member appears in the draw.
            return listOf(
                Group(
                    "两码同出",
                    rows.map { it.joinToString("") },
                    rows.indices.filter { index ->
                        rows[index].all { it.toIntOrNull() in draw }
                    }.toSet()
                )
            )
        }

        // Actual outcomes come only from match results with status hit. Keys are shown through the
        // sports options when the play is known, or else as raw keys. An index is marked where its
        // key equals the actual outcome.
        rules.optJSONArray("matches")?.takeIf { game == "jc" }?.let { predictions ->
            val results = (if (settled) row.optJSONObject("settlementDetail") else null)?.optJSONArray("matchResults")
                ?.let { list -> (0 until list.length()).mapNotNull(list::optJSONObject) }
                .orEmpty()
            val actuals = results.filter { it.optString("status") == "hit" }
                .associate { it.optString("matchId") to it.optString("actual") }
            return (0 until predictions.length()).mapNotNull(predictions::optJSONObject).map { item ->
                val matchId = item.optString("matchId")
                val keys = values(item.optJSONArray("selectionKeys"))
                val playKey = item.optString("playKey")
                val plays = if (NativeRecommendationSportsDraft.plays.containsKey(playKey)) {
                    NativeRecommendationSportsDraft.options(playKey)
                } else {
                    emptyMap()
                }
                Group(matchId, keys.map { plays[it] ?: it }, keys.indices.filter { keys[it] == actuals[matchId] }.toSet())
            }
        }

        val values = values(rules.optJSONArray("values"))
        if (values.isEmpty()) return emptyList()
        // Each flag is raised by either ruleType or kind.
        val exclude = rule == "kill-pool" || kind == "kill" || kind == "kl8-kill"
        val sum = rule == "sum-values" || kind == "sum"
        val span = rule == "span-values" || kind == "span"
        return listOf(when {
            kind == "digits" -> group(padded, draw, "参考号码", values, draw, false, false).copy(tickets = false, separator = "")
            // The value equal to the sum of the draw is marked, so [1,2,3] marks "6".
            sum -> group(padded, draw, "推荐和值", values, if (draw.isEmpty()) emptyList() else listOf(draw.sum()), false, false)
            // Span is the max minus the min, so [2,7,4] marks "5".
            span -> group(padded, draw, "推荐跨度", values, if (draw.isEmpty()) emptyList() else listOf(draw.max() - draw.min()), false, false)
            exclude -> group(padded, draw, "推荐杀号", values, draw, true, false)
            else -> group(padded, draw, "推荐号码", values, draw, false, rule == "required-number-pool")
        })
    }

    /**
     * Values that do not parse as integers are never marked. exclude marks kill numbers absent
     * from selected, and only when a draw exists.
     */
    private fun group(
        padded: Boolean,
        draw: List<Int>,
        label: String,
        values: List<String>,
        selected: List<Int>,
        exclude: Boolean,
        remove: Boolean
    ): Group {
        // remaining is a mutable copy. In remove mode each selected number can match only one
        // value, so with one 5 drawn, a second "5" in values stays unmarked.
        val remaining = selected.toMutableList()
        var matched = values.indices
            .filter { values[it].toIntOrNull()?.let { number ->
                when { exclude -> draw.isNotEmpty() && number !in selected; remove -> remaining.remove(number); else -> number in selected }
            } == true }
            .toSet()
        return Group(label, display(values, padded), matched)
    }
}
