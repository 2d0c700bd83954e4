/*
 * Rewrites a set of fixed-width digit numbers as fewer groups of digit pools, one pool per
 * position, so that no number is added or lost, and renders the outcome as text. build cleans the
 * input and first searches for groups that use the same digit set at every position. It then
 * searches the leftovers for per-position boxes, and also tries the box search on the whole input.
 * verify checks each plan, which is kept only if it needs fewer tickets than listing ten numbers
 * per ticket. planRows turns the chosen plans into display rows and text.
 */
package com.elvozo.app.nativeapp

import java.text.NumberFormat
import java.util.Locale

object NativeDigitTicketGrouping {
    /**
     * pools holds one sorted digit list per position; expanded lists every number the pools
     * generate, and expandedCount is the product of the pool sizes.
     */
    data class Group(
        val type: String,
        val pools: List<List<Char>>,
        val expanded: List<String>,
        val expandedCount: Int,
    )

    /**
     * added, missing and duplicates count numbers generated but not in the source, source numbers
     * never generated, and numbers generated more than once.
     */
    data class Verification(val valid: Boolean, val added: Int, val missing: Int, val duplicates: Int, val originalCount: Int, val generatedCount: Int)

    data class Plan(
        val mode: String,
        val groups: List<Group>,
        val remaining: List<String>,
        val ticketCount: Int,
        val verification: Verification,
        val rows: Rows,
    )

    /**
     * tickets and expandedCounts line up index by index, with one entry per group and one per
     * chunk of up to ten leftover numbers.
     */
    data class Rows(val tickets: List<String>, val expandedCounts: List<Int>, val text: String)

    data class Result(val originalCount: Int, val directTicketCount: Int, val directText: String, val compound: Plan, val position: Plan)

    fun build(numbers: List<String>, width: Int): Result {
        /**
         * Keeps only strings of exactly width digits, drops repeats, and sorts them so later
         * passes see a stable order.
         */
        val source = numbers.filter { it.matches(Regex("^\\d{$width}$")) }.distinct().sorted()
        /**
         * Ceiling division at ten numbers per ticket, e.g. 23 numbers need 3 tickets.
         */
        val directTickets = (source.size + 9) / 10
        val ordinary = ordinaryGroups(source, width)
        val compound = makePlan("compound", ordinary.first, ordinary.second, source)
        val first = positionedGroups(compound.remaining, width)
        /**
         * The position plan joins the compound groups with boxes found in their leftovers, but is
         * verified against the full source.
         */
        var position = makePlan("position", compound.groups + first.first, first.second, source)
        // Without compound groups the remaining tickets equal the source, so the first pass already covers it
        val direct = if (compound.groups.isNotEmpty()) positionedGroups(source, width) else first
        val directPlan = makePlan("position", direct.first, direct.second, source)
        /**
         * Running the box search on the whole source can beat compound-first; it replaces the plan
         * only if it is valid and strictly cheaper.
         */
        if (directPlan.verification.valid && directPlan.ticketCount < position.ticketCount) position = directPlan
        /**
         * A plan that fails verification or saves no ticket falls back to no groups and every
         * number left direct.
         */
        val finalCompound = if (compound.verification.valid && compound.ticketCount < directTickets) compound else makePlan("compound", emptyList(), source, source)
        val finalPosition = if (position.verification.valid && position.ticketCount < directTickets) position else makePlan("position", emptyList(), source, source)
        /**
         * makePlan leaves rows empty, so rows are built here, only for the two final plans.
         */
        return Result(source.size, directTickets, directText(source, 5), finalCompound.copy(rows = planRows(finalCompound)), finalPosition.copy(rows = planRows(finalPosition)))
    }

    private fun makePlan(mode: String, groups: List<Group>, remaining: List<String>, original: List<String>) = Plan(
        mode = mode,
        groups = groups,
        remaining = remaining,
        ticketCount = ticketEstimate(groups, remaining),
        verification = verify(original, groups, remaining),
        rows = Rows(emptyList(), emptyList(), ""),
    )

    private fun ordinaryGroups(source: List<String>, width: Int): Pair<List<Group>, List<String>> {
        val rest = source.toMutableSet()
        val groups = mutableListOf<Group>()
        // Larger digit sets are tried first so they claim numbers before smaller ones can split
        // them.
        for (slots in 10 downTo 2) {
            val cost = pow(slots, width)
            // For width 3, five digits cost 125 and two digits cost 8; any group of ten or fewer
            // numbers is skipped because one direct ticket holds as many.
            if (cost > rest.size || cost <= 10) continue
            for (set in combinations(DIGITS, slots)) {
                // rest shrinks as groups are taken, so once a group costs more than what is left,
                // no later set at this size can fit.
                if (cost > rest.size) break
                val pools = List(width) { set }
                // A set is taken only if every number it generates is still unclaimed, which keeps
                // groups disjoint and inside the source.
                if (!poolsContained(pools, rest)) continue
                val expanded = expandPools(pools, cost)
                expanded.forEach(rest::remove)
                groups += Group("compound", pools, expanded, cost)
            }
        }
        return groups to rest.toList().sorted()
    }

    // Greedily picks the largest box grown from a sample of up to 16 seeds, trying every rotation of the positions
    private fun positionedGroups(source: List<String>, width: Int): Pair<List<Group>, List<String>> {
        val rest = source.toMutableSet()
        val groups = mutableListOf<Group>()
        val directions = List(width) { offset -> List(width) { (it + offset) % width } }
        // Ten or fewer leftovers fit on one direct ticket, so no box can save anything.
        while (rest.size > 10) {
            val seeds = rest.toList()
            // With 100 leftovers, step is 6 and seeds come from indices 0, 6, 12 and so on, capped
            // at 16 seeds.
            val step = maxOf(1, seeds.size / 16)
            var best: Group? = null
            for (seed in seeds.filterIndexed { index, _ -> index % step == 0 }.take(16)) {
                for (direction in directions) {
                    val grown = growBox(seed, rest, direction)
                    if (grown.expandedCount <= 10) continue
                    // The strict comparison keeps the first box found when sizes tie.
                    if (best == null || grown.expandedCount > best.expandedCount) best = grown
                }
            }
            // Stops when no seed grows past ten numbers.
            val chosen = best ?: break
            chosen.expanded.forEach(rest::remove)
            groups += chosen
        }
        return groups to rest.toList().sorted()
    }

    // Adds digits to each position as long as every combination stays inside the remaining tickets
    private fun growBox(seed: String, remaining: Set<String>, order: List<Int>): Group {
        // Starts from the seed alone, which lies in remaining, so the starting box is always
        // contained.
        val pools = seed.map { mutableListOf(it) }
        var changed = true
        // Passes repeat until one adds nothing; the order list decides which position grows first,
        // and every added digit makes later additions harder to satisfy.
        while (changed) {
            changed = false
            for (position in order) {
                for (digit in DIGITS) {
                    if (digit in pools[position]) continue
                    val expanded = pools.mapIndexed { index, chars -> if (index == position) (chars + digit).sorted() else chars.toList() }
                    if (poolsContained(expanded, remaining)) {
                        pools[position].add(digit)
                        pools[position].sort()
                        changed = true
                    }
                }
            }
        }
        val names = pools.map { it.toList() }
        val expandedCount = names.fold(1) { acc, item -> acc * item.size }
        // A box whose pools are all equal, e.g. [12][12][12], is labelled compound.
        val type = if (names.all { it == names.first() }) "compound" else "position"
        // stopAfter is set one above the product so the whole box is expanded.
        return Group(type, names, expandPools(names, expandedCount + 1), expandedCount)
    }

    private fun planRows(plan: Plan): Rows {
        val rows = mutableListOf<String>()
        val counts = mutableListOf<Int>()
        val lines = mutableListOf<String>()
        // In position mode every group is shown as a per-position pool, even one whose pools are
        // identical.
        val forcePosition = plan.mode == "position"
        val compoundGroups = if (forcePosition) emptyList() else plan.groups.filter { it.type == "compound" }
        val positionGroups = if (forcePosition) plan.groups else plan.groups.filter { it.type == "position" }
        val compoundType = if (forcePosition) "定位复式" else "N码复式"
        lines += "转换结果：${compoundType}${maxOf(positionGroups.size, compoundGroups.size)}组｜直选余票${formatCount(plan.remaining.size)}注"
        if (plan.groups.isEmpty() && plan.remaining.isNotEmpty()) {
            lines += "说明：本批号码没有可无损转换的${compoundType}；以下直选余票必须保留，删除会造成漏号，强行合并会增加原结果中没有的号码。"
        } else if (plan.remaining.isNotEmpty()) {
            lines += "说明：以下号码无法继续无损合并，必须保留为直选余票，才能确保原号码不增加、不遗漏。"
        }
        appendGroups(rows, counts, lines, forcePosition, "复式", compoundGroups)
        appendGroups(rows, counts, lines, forcePosition, "定位复式", positionGroups)
        if (plan.remaining.isNotEmpty()) {
            val parts = mutableListOf<String>()
            // Leftovers go out ten per row, and each row's count is its chunk size.
            plan.remaining.chunked(10).forEachIndexed { index, ticket ->
                val order = index + 1
                rows += "直选单式：${directRow(ticket)}"
                counts += ticket.size
                parts += directRow(ticket)
                // Inserts a blank line after every fifth row unless rows remain: 60 leftovers get
                // one after row 5, 50 leftovers get none.
                if (order % 5 == 0 && order * 10 < plan.remaining.size) parts += ""
            }
            lines += "无法无损合并的直选余票（${plan.remaining.size}注，必须保留）：\n${parts.joinToString("\n")}"
        }
        return Rows(rows, counts, lines.joinToString("\n\n").ifBlank { "没有可转换的号码" })
    }

    /**
     * Adds one row and one count per group, plus a titled text section; an empty list adds
     * nothing.
     */
    private fun appendGroups(rows: MutableList<String>, counts: MutableList<Int>, lines: MutableList<String>, forcePosition: Boolean, title: String, groups: List<Group>) {
        if (groups.isEmpty()) return
        val formatted = groups.map { groupText(it, forcePosition) }
        rows += formatted
        counts += groups.map { it.expandedCount }
        lines += "${title}（${groups.size}组）：\n${formatted.joinToString("\n")}"
    }

    /**
     * Compound groups print their shared pool once with its size, e.g. 3码复式：[123]; others print
     * every pool in position order.
     */
    private fun groupText(group: Group, forcePosition: Boolean): String = if (group.type == "compound" && !forcePosition) {
        "${group.pools.first().size}码复式：${poolText(group.pools.first())}"
    } else {
        "定位复式：${group.pools.joinToString(" ", transform = ::poolText)}"
    }

    // Every original ticket must be generated exactly once and nothing else may be generated
    private fun verify(original: List<String>, groups: List<Group>, remaining: List<String>): Verification {
        val expected = original.toSet()
        val coverage = linkedMapOf<String, Int>()
        (groups.flatMap { it.expanded } + remaining).forEach { coverage[it] = (coverage[it] ?: 0) + 1 }
        val generated = coverage.keys
        val added = generated.count { it !in expected }
        val missing = original.count { it !in coverage }
        // coverage never holds zero, so this counts numbers produced two or more times.
        val duplicates = generated.count { coverage[it] != 1 }
        return Verification(valid = added == 0 && missing == 0 && duplicates == 0 && generated.size == expected.size, added, missing, duplicates, expected.size, generated.size)
    }

    private fun poolsContained(pools: List<List<Char>>, ticketSet: Set<String>): Boolean {
        fun visit(position: Int, current: String): Boolean = if (position == pools.size) {
            current in ticketSet
        } else {
            // all stops at the first combination that is missing from the set.
            pools[position].all { visit(position + 1, current + it) }
        }
        return visit(0, "")
    }

    /**
     * Builds the cartesian product in pool order, stopping once stopAfter numbers have been
     * produced.
     */
    private fun expandPools(pools: List<List<Char>>, stopAfter: Int): List<String> {
        val output = mutableListOf<String>()
        fun visit(position: Int, current: String) {
            if (output.size >= stopAfter) return
            if (position == pools.size) { output += current; return }
            pools[position].forEach { visit(position + 1, current + it) }
        }
        visit(0, "")
        return output
    }

    private fun combinations(values: List<Char>, size: Int): List<List<Char>> {
        val output = mutableListOf<List<Char>>()
        fun visit(start: Int, current: MutableList<Char>) {
            if (current.size == size) { output += current.toList(); return }
            // last is the highest start index that still leaves enough values to complete the
            // subset, e.g. with 10 values and size 3 the first pick ranges 0 to 7.
            val last = values.size - (size - current.size)
            for (index in start..last) {
                current += values[index]
                visit(index + 1, current)
                current.removeAt(current.lastIndex)
            }
        }
        visit(0, mutableListOf())
        return output
    }

    /**
     * Prints the first five numbers two spaces apart, then six spaces and the rest, if there are
     * any.
     */
    private fun directRow(tickets: List<String>) = (tickets.take(5).joinToString("  ") + tickets.drop(5).joinToString("  ").let { if (it.isBlank()) "" else "      $it" })

    /**
     * Called with lineSize 5, so each line holds five numbers and a blank line follows every fifth
     * line unless it is the last.
     */
    private fun directText(tickets: List<String>, lineSize: Int) = tickets.chunked(lineSize).mapIndexed { index, ticket -> val line = directRow(ticket); if ((index + 1) % 5 == 0 && (index + 1) * lineSize < tickets.size) "$line\n" else line }.joinToString("\n")

    /**
     * Each group takes one ticket, and the leftovers take one ticket per ten numbers, rounded up.
     */
    private fun ticketEstimate(groups: List<Group>, remaining: List<String>) = groups.size + (remaining.size + 9) / 10

    private fun poolText(pool: List<Char>) = "[${pool.joinToString("")}]"

    /**
     * Groups digits by the Chinese locale, e.g. 12345 becomes 12,345.
     */
    private fun formatCount(value: Int) = NumberFormat.getIntegerInstance(Locale.CHINA).format(value)

    private fun pow(base: Int, exponent: Int): Int {
        var result = 1
        // Repeated multiplication, e.g. pow(3, 3) is 27.
        repeat(exponent) { result *= base }
        return result
    }

    private val DIGITS = ('0'..'9').toList()
}
