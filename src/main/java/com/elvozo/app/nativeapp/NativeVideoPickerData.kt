/*
 * Holds a fixed catalog of lottery games, their play types, display presets and templates, and
 * builds random tickets that fit a budget. `generate` resolves the game and play, with fallbacks
 * for unknown keys, and clamps the multiplier and budget. It turns them into a maximum number of
 * units, then hands off to one builder per game family: digit games, kl8, or ssq/dlt. Each builder
 * returns a `TicketCandidate`, or null when nothing fits, and a null or unaffordable result
 * becomes an invalid ticket with zero stake. All draws go through the passed `Random`, so a seeded
 * instance reproduces the same tickets.
 */
package com.elvozo.app.nativeapp

import kotlin.random.Random

internal object NativeVideoPickerData {
    /**
     * Each game keeps an ordered list of (play key, label) pairs. The first play is the fallback
     * in `generate`, and the first game is the fallback in `game`.
     */
    val games: List<NativeVideoGame> = listOf(
        NativeVideoGame(
            "fc3d", "福彩3D",
            listOf("direct-single" to "直选单式", "group3-single" to "组三单式", "group6-single" to "组六单式", "positioned" to "直选定位复式"),
        ),
        NativeVideoGame(
            "pl3", "排列3",
            listOf("direct-single" to "直选单式", "group3-single" to "组三单式", "group6-single" to "组六单式", "positioned" to "直选定位复式"),
        ),
        NativeVideoGame(
            "pl5", "排列5",
            listOf("direct-single" to "直选单式", "positioned" to "直选定位复式"),
        ),
        NativeVideoGame(
            "kl8", "快乐8",
            buildList {
                (1..10).forEach { count ->
                    add("pick$count-single" to "选${count}单式")
                    add("pick$count-multiple" to "选${count}复式")
                    // Count 1 gets no dantuo entry: `kl8Ticket`'s banker loop runs `1 until
                    // count`, which is empty for 1, so such a play would always come back invalid.
                    if (count > 1) add("pick$count-dantuo" to "选${count}胆拖")
                }
            },
        ),
        NativeVideoGame(
            "ssq", "双色球",
            listOf("single" to "单式", "multiple" to "复式", "dantuo" to "胆拖"),
        ),
        NativeVideoGame(
            "dlt", "大乐透",
            listOf("single" to "单式", "multiple" to "复式", "dantuo" to "胆拖"),
        ),
    )
    /**
     * `sceneLabel` falls back to the first entry for unknown keys.
     */
    val scenes = listOf(
        "dance" to "美女舞台律动",
        "comic" to "漫画搞笑对话",
        "funny" to "搞笑互动现场",
        "celebration" to "喜庆好运派对",
        "neon" to "霓虹数字舞池",
    )
    val musicPresets = listOf(
        NativeVideoMusic("exciting", "劲爆节奏", 196, 392),
        NativeVideoMusic("happy", "欢快乐曲", 262, 523),
        NativeVideoMusic("comic", "漫画跳跳", 165, 330),
    )
    val speedPresets = listOf("slow" to "慢速 1.5秒", "normal" to "标准 0.8秒", "fast" to "快速 0.35秒")
    val budgetPresets = listOf(20, 50, 100, 200, 500, 1000)
    /**
     * Game and play keys here must match entries in `games`. Otherwise `generate` silently uses
     * the game's first play. Several templates share a play and differ only in scene and music.
     */
    val templates = listOf(
        NativeVideoTemplate("fc3d", "direct-single", "福彩3D直选舞台", "dance", "exciting", 20),
        NativeVideoTemplate("fc3d", "group3-single", "福彩3D组三漫画", "comic", "comic", 20),
        NativeVideoTemplate("fc3d", "group6-single", "福彩3D组六搞笑", "funny", "happy", 20),
        NativeVideoTemplate("fc3d", "positioned", "福彩3D定位霓虹", "neon", "exciting", 100),
        NativeVideoTemplate("pl3", "direct-single", "排列3直选舞台", "dance", "happy", 20),
        NativeVideoTemplate("pl3", "group3-single", "排列3组三对话", "comic", "comic", 20),
        NativeVideoTemplate("pl3", "group6-single", "排列3组六派对", "celebration", "happy", 20),
        NativeVideoTemplate("pl3", "positioned", "排列3定位舞池", "neon", "exciting", 100),
        NativeVideoTemplate("pl5", "direct-single", "排列5直选律动", "dance", "exciting", 20),
        NativeVideoTemplate("pl5", "positioned", "排列5定位复式", "neon", "happy", 200),
        NativeVideoTemplate("pl5", "direct-single", "排列5漫画选号", "comic", "comic", 50),
        NativeVideoTemplate("pl5", "direct-single", "排列5好运派对", "celebration", "happy", 100),
        NativeVideoTemplate("kl8", "pick5-single", "快乐8选5单式", "dance", "exciting", 20),
        NativeVideoTemplate("kl8", "pick5-multiple", "快乐8选5复式", "celebration", "happy", 100),
        NativeVideoTemplate("kl8", "pick7-single", "快乐8选7单式", "comic", "comic", 20),
        NativeVideoTemplate("kl8", "pick8-multiple", "快乐8选8复式", "neon", "exciting", 200),
        NativeVideoTemplate("kl8", "pick10-single", "快乐8选10单式", "funny", "happy", 20),
        NativeVideoTemplate("ssq", "single", "双色球单式舞台", "dance", "exciting", 20),
        NativeVideoTemplate("ssq", "multiple", "双色球复式派对", "celebration", "happy", 100),
        NativeVideoTemplate("ssq", "dantuo", "双色球胆拖漫画", "comic", "comic", 100),
        NativeVideoTemplate("ssq", "single", "双色球霓虹选号", "neon", "exciting", 50),
        NativeVideoTemplate("dlt", "single", "大乐透单式舞台", "dance", "exciting", 20),
        NativeVideoTemplate("dlt", "multiple", "大乐透复式派对", "celebration", "happy", 100),
        NativeVideoTemplate("dlt", "dantuo", "大乐透胆拖对话", "comic", "comic", 100),
        NativeVideoTemplate("dlt", "single", "大乐透追加舞池", "neon", "exciting", 60, true),
    )

    /**
     * Never fails. An unknown key yields the first game, "fc3d".
     */
    fun game(key: String) = games.firstOrNull { it.key == key } ?: games.first()
    fun sceneLabel(key: String) = scenes.firstOrNull { it.first == key }?.second ?: scenes.first().second
    /**
     * Only a seven-digit all-numeric period is shortened to its last five digits, e.g. "1234567"
     * gives "34567". Anything else, including placeholder text, passes through unchanged.
     */
    fun shortPeriod(period: String) = if (period.length == 7 && period.all(Char::isDigit)) period.takeLast(5) else period
    fun nextPeriod(latest: String?): String {
        // After trimming, the input must be exactly 4+3 digits. Null, blank or any other shape
        // returns the placeholder label.
        val match = Regex("^(\\d{4})(\\d{3})$").matchEntire(latest.orEmpty().trim()) ?: return "下一期"
        val year = match.groupValues[1].toInt()
        val number = match.groupValues[2].toInt()
        // "1234056" gives "1234057", and "1234999" rolls over to "1235001". The year goes through
        // Int, so any leading zeros in it are dropped.
        return if (number >= 999) "${year + 1}001" else year.toString() + (number + 1).toString().padStart(3, '0')
    }

    fun generate(
        gameKey: String,
        playKey: String,
        budgetInput: Int,
        multiplierInput: Int,
        period: String = "待更新",
        random: Random = Random.Default,
        additional: Boolean = false,
    ): NativeVideoTicket {
        val game = game(gameKey)
        val play = game.plays.firstOrNull { it.first == playKey } ?: game.plays.first()
        // Clamping means zero or negative inputs still give a usable multiplier of at least 1 and
        // a budget of at least 2.
        val multiplier = multiplierInput.coerceIn(1, 9999)
        val budget = budgetInput.coerceIn(2, 9_999_999)
        // The additional option raises the unit price to 3 only for dlt. For every other game it
        // is ignored here.
        val unitPrice = if (gameKey == "dlt" && additional) 3 else 2
        // Integer division. For example, budget 20, multiplier 2 and price 2 give 5 units.
        val maxUnits = budget / (unitPrice * multiplier)
        // A budget below one unit times the multiplier can buy nothing, e.g. budget 2 with
        // multiplier 2.
        if (maxUnits < 1) return invalid(game, play, multiplier, budget, period, unitPrice)
        // Digit games, kl8 and the two ball games each have their own builder. Each one keeps its
        // units within `maxUnits`, so the stake below never exceeds the budget.
        val candidate = if (game.key in setOf("fc3d", "pl3", "pl5")) digitTicket(game.key, play.first, maxUnits, random)
        else if (game.key == "kl8") kl8Ticket(play.first, maxUnits, random)
        else officialTicket(game.key, play.first, maxUnits, random)
        if (candidate == null) return invalid(game, play, multiplier, budget, period, unitPrice)
        return NativeVideoTicket(
            valid = true,
            game = game.key,
            gameName = game.name,
            play = play.first,
            playName = if (gameKey == "dlt") play.second + if (additional) " · 追加" else " · 不追加" else play.second,
            multiplier = multiplier,
            budget = budget,
            unitPrice = unitPrice,
            amount = candidate.units * unitPrice * multiplier,
            period = shortPeriod(period),
            units = candidate.units,
            lines = candidate.lines,
        )
    }

    /**
     * Keeps the resolved game and play so the caller can still show them, with zero stake, no
     * lines and an error message.
     */
    private fun invalid(game: NativeVideoGame, play: Pair<String, String>, multiplier: Int, budget: Int, period: String, unitPrice: Int) = NativeVideoTicket(
        valid = false,
        game = game.key,
        gameName = game.name,
        play = play.first,
        playName = play.second,
        multiplier = multiplier,
        budget = budget,
        unitPrice = unitPrice,
        amount = 0,
        period = shortPeriod(period),
        units = 0,
        lines = emptyList(),
        error = "当前预算不足以购买该玩法最小一组，请提高预算或降低倍数。",
    )

    /**
     * `units` is the number of priced bets the lines stand for, which can exceed the line count
     * for compound layouts.
     */
    private data class TicketCandidate(val units: Int, val lines: List<String>)

    // Most units within budget wins; ties go to the ticket with fewer lines.
    private fun chooseBest(candidates: List<TicketCandidate>, maxUnits: Int) =
        candidates.filter { it.units in 1..maxUnits }.sortedWith(compareByDescending<TicketCandidate> { it.units }.thenBy { it.lines.size }).firstOrNull()

    /**
     * Returns null only when no positioned layout fits. Because all-ones costs 1 unit, that cannot
     * happen for `maxUnits` of 1 or more.
     */
    private fun digitTicket(game: String, play: String, maxUnits: Int, random: Random): TicketCandidate? {
        val length = if (game == "pl5") 5 else 3
        if (play == "positioned") {
            val candidates = mutableListOf<Pair<List<Int>, Int>>()
            // Enumerates every per-position digit count from 1 to 6, carrying the product as the
            // unit count. That is 6^3 = 216 layouts for 3 digits and 7776 for pl5.
            fun walk(rows: List<Int>, total: Int) {
                if (rows.size == length) {
                    candidates.add(rows to total)
                    return
                }
                for (count in 1..6) walk(rows + count, total * count)
            }
            walk(emptyList(), 1)
            // Picks the largest product not above `maxUnits`. The sort is stable, so ties keep
            // enumeration order. For example, with 3 positions and max 10, [1,2,5] wins with 10
            // units.
            val best = candidates.sortedByDescending { it.second }.firstOrNull { it.second <= maxUnits } ?: return null
            // Each position gets its count of distinct digits, sorted.
            val positions = best.first.mapIndexed { index, count -> "第${index + 1}位：[${randomNumbers(0, 9, count, true, random).joinToString(" ")}]" }
            return TicketCandidate(best.second, positions)
        }
        // Between 1 and 20 lines, never more than `maxUnits` because `maxUnits` is at least 1
        // here.
        val count = maxUnits.coerceIn(1, 20)
        val lines = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // Duplicates are redrawn rather than counted. Every play has far more than 20 possible
        // lines, so the loop can reach its target.
        while (lines.size < count) {
            val nums = when (play) {
                "group3-single" -> {
                    val pair = randomNumbers(0, 9, 1, false, random).first()
                    // Two distinct digits are drawn and at most one can equal `pair`, so `first`
                    // always finds a match.
                    val single = randomNumbers(0, 9, 2, false, random).first { it != pair }
                    // Shuffling moves the odd digit to any of the three positions.
                    listOf(pair, pair, single).shuffled(random)
                }
                "group6-single" -> randomNumbers(0, 9, 3, true, random)
                else -> List(length) { random.nextInt(0, 10) }
            }
            val line = nums.joinToString("")
            if (seen.add(line)) lines.add(line)
        }
        return TicketCandidate(lines.size, lines)
    }

    private fun kl8Ticket(play: String, maxUnits: Int, random: Random): TicketCandidate? {
        val match = Regex("^pick(\\d+)-(single|multiple|dantuo)$").find(play)
        // A play key that doesn't parse falls back to pick 5 single.
        val count = match?.groupValues?.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 10) ?: 5
        val kind = match?.groupValues?.getOrNull(2) ?: "single"
        if (kind == "single") {
            // Up to 12 lines of distinct, sorted, zero-padded numbers from 1 to 80. Lines are not
            // checked against each other.
            val lines = (1..maxUnits.coerceIn(1, 12)).map { randomNumbers(1, 80, count, true, random).joinToString(" ") { pad(it) } }
            return TicketCandidate(lines.size, lines)
        }
        val candidates = mutableListOf<TicketCandidate>()
        if (kind == "multiple") {
            // Sizes run from count+1 up to count+8, capped at 20. The cost is C(size, count), so
            // for pick 5, size 6 costs 6 units and size 7 costs 21.
            for (size in (count + 1)..minOf(20, count + 8)) {
                candidates.add(TicketCandidate(combination(size, count), listOf("${size}码复式：[${randomNumbers(1, 80, size, true, random).joinToString(" ") { pad(it) }}]")))
            }
        } else {
            // For each banker count, the drag pool ranges from tuo+1 up to tuo+9, capped at 18.
            // The cost is C(extra, tuo); for pick 3 with 1 banker and 3 drags that is C(3,2) = 3.
            for (dan in 1 until count) {
                val tuo = count - dan
                for (extra in (tuo + 1)..minOf(18, tuo + 9)) {
                    // One draw supplies bankers and drags together, so they never overlap. The
                    // pool is sorted, so bankers are always its smallest numbers.
                    val pool = randomNumbers(1, 80, dan + extra, true, random)
                    candidates.add(TicketCandidate(combination(extra, tuo), listOf("胆码：[${pool.take(dan).joinToString(" ") { pad(it) }}]", "拖码：[${pool.drop(dan).joinToString(" ") { pad(it) }}]")))
                }
            }
        }
        return chooseBest(candidates, maxUnits)
    }

    /**
     * ssq picks 6 of 33 plus 1 of 16, and dlt picks 5 of 35 plus 2 of 12.
     */
    private fun officialTicket(game: String, play: String, maxUnits: Int, random: Random): TicketCandidate? {
        val frontMax = if (game == "ssq") 33 else 35
        val backMax = if (game == "ssq") 16 else 12
        val frontCount = if (game == "ssq") 6 else 5
        val backCount = if (game == "ssq") 1 else 2
        if (play == "single") {
            // Up to 12 lines in the form "front + back", each part sorted and zero-padded.
            val lines = (1..maxUnits.coerceIn(1, 12)).map {
                randomNumbers(1, frontMax, frontCount, true, random).joinToString(" ") { n -> pad(n) } + " + " +
                    randomNumbers(1, backMax, backCount, true, random).joinToString(" ") { n -> pad(n) }
            }
            return TicketCandidate(lines.size, lines)
        }
        val candidates = mutableListOf<TicketCandidate>()
        if (play == "multiple") {
            // Grid of 1 to 7 extra front numbers by up to 4 extra back numbers. Every cell draws
            // numbers, so reshaping the grid changes seeded output.
            for (front in (frontCount + 1)..(frontCount + 7)) for (back in backCount..minOf(backMax, backCount + 4)) {
                val frontNums = randomNumbers(1, frontMax, front, true, random)
                val backNums = randomNumbers(1, backMax, back, true, random)
                // For example, dlt with 6 front and 3 back costs C(6,5)·C(3,2) = 6·3 = 18 units.
                val units = combination(front, frontCount) * combination(back, backCount)
                candidates.add(TicketCandidate(units, listOf(
                    (if (game == "ssq") "红球复式" else "前区复式") + "：[${frontNums.joinToString(" ") { pad(it) }}]",
                    (if (game == "ssq") "蓝球复式" else "后区复式") + "：[${backNums.joinToString(" ") { pad(it) }}]",
                )))
            }
        } else {
            // Back numbers get no banker, only a drag set of backCount to backCount+3.
            for (dan in 1 until frontCount) {
                val tuo = frontCount - dan
                for (frontTuo in (tuo + 1)..(tuo + 8)) for (backTuo in backCount..(backCount + 3)) {
                    val all = randomNumbers(1, frontMax, dan + frontTuo, true, random)
                    val backNums = randomNumbers(1, backMax, backTuo, true, random)
                    // For example, ssq with 5 bankers, 2 front drags and 1 back costs
                    // C(2,1)·C(1,1) = 2 units.
                    val units = combination(frontTuo, tuo) * combination(backTuo, backCount)
                    candidates.add(TicketCandidate(units, listOf(
                        (if (game == "ssq") "红胆" else "前胆") + "：[${all.take(dan).joinToString(" ") { pad(it) }}]",
                        (if (game == "ssq") "红拖" else "前拖") + "：[${all.drop(dan).joinToString(" ") { pad(it) }}]",
                        (if (game == "ssq") "蓝球" else "后区") + "：[${backNums.joinToString(" ") { pad(it) }}]",
                    )))
                }
            }
        }
        return chooseBest(candidates, maxUnits)
    }

    /**
     * Shuffling the whole range and taking a prefix gives distinct values. If `count` exceeds the
     * range size, fewer values come back.
     */
    private fun randomNumbers(min: Int, max: Int, count: Int, sorted: Boolean, random: Random): List<Int> {
        val values = (min..max).shuffled(random).take(count)
        return if (sorted) values.sorted() else values
    }
    /**
     * Two-digit display, e.g. 7 becomes "07".
     */
    private fun pad(value: Int) = value.toString().padStart(2, '0')
    /**
     * Binomial coefficient, 0 for impossible inputs. It uses the smaller side k, and each step
     * divides exactly: C(7,5) uses k=2, giving 6 and then 6·7/2 = 21. Results above
     * `Int.MAX_VALUE` are capped.
     */
    private fun combination(total: Int, count: Int): Int {
        if (count < 0 || total < count) return 0
        val k = minOf(count, total - count)
        var result = 1L
        for (i in 1..k) result = result * (total - k + i) / i
        return result.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
