/*
 * Counts and pages the tickets made by combining numbers from a pool with the numbers 1 to 80
 * outside it, with one group for each entry of counts. calculate sizes every group with choose. It
 * maps each position on a clamped page to a group and a rank inside that group, then rebuilds the
 * line through unrank and format. With compoundView set, a page lists compound or banker-and-drag
 * lines and adds up the single tickets each line stands for; otherwise it lists single tickets.
 * Counting uses exact long arithmetic, so an oversized count throws instead of wrapping.
 */
package com.elvozo.app.nativeapp

import java.math.BigInteger
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal object NativeKl8CompoundData {
    /**
     * Builds the binomial coefficient by the multiplicative formula in BigInteger. After each step
     * result equals C(n, index+1), so every division is exact; for example choose(5, 2) runs
     * 5/1=5, then 5*4/2=10. A k outside 0..n gives 0, and a value too large for a Long throws.
     */
    private fun choose(n: Int, k: Int): Long {
        if (k < 0 || k > n) return 0L
        var result = BigInteger.ONE
        repeat(min(k, n - k)) { index -> result = result.multiply(BigInteger.valueOf((n - index).toLong())).divide(BigInteger.valueOf((index + 1).toLong())) }
        return result.longValueExact()
    }

    /**
     * Throws ArithmeticException on overflow instead of wrapping.
     */
    private fun multiply(a: Long, b: Long): Long = Math.multiplyExact(a, b)

    // Returns the k-element combination of pool at the given lexicographic position.
    private fun unrank(pool: List<Int>, k: Int, position: Long): List<Int> {
        var start = 0
        var remaining = position
        val output = mutableListOf<Int>()
        repeat(k) { decision ->
            for (index in start..(pool.size - (k - decision))) {
                val count = choose(pool.size - index - 1, k - decision - 1)
                if (remaining < count) {
                    output += pool[index]
                    start = index + 1
                    // Ends this slot's search; the next slot searches only after the chosen index.
                    return@repeat
                }
                remaining -= count
            }
        }
        return output
    }

    /**
     * Sorts the numbers, pads each to two digits and joins them with spaces, so [12, 3] becomes
     * "03 12".
     */
    private fun format(numbers: List<Int>): String = numbers.sorted().joinToString(" ") { it.toString().padStart(2, '0') }

    fun calculate(pool: List<Int>, counts: List<Int>, pick: Int, payload: JSONObject): JSONObject {
        val full = (1..80).filterNot { it in pool }
        // Counts single tickets per group. When miss is at least pick, it chooses a miss-subset of
        // the pool and then pick numbers from it; otherwise it chooses miss numbers from the pool
        // and the rest from full.
        val groupCounts = counts.map { miss -> if (miss >= pick) multiply(choose(pool.size, miss), choose(miss, pick)) else multiply(choose(pool.size, miss), choose(full.size, pick - miss)) }
        // Counts lines per group for compound view: one line for the whole pool, one per
        // miss-subset, or one per subset for each width-sized chunk of full. Other groups keep one
        // line per ticket.
        val displayCounts = counts.map { miss ->
            when {
                miss == pick -> 1L
                miss > pick -> choose(pool.size, miss)
                pick - miss == 1 -> {
                    // For example, miss 5 gives width 10, and a full list of 70 numbers splits
                    // into 7 chunks.
                    val width = 15 - miss
                    multiply(choose(pool.size, miss), ((full.size + width - 1) / width).toLong())
                }
                else -> groupCounts[counts.indexOf(miss)]
            }
        }
        val rawCount = groupCounts.fold(0L, Math::addExact)
        val displayCount = displayCounts.fold(0L, Math::addExact)
        val compoundView = payload.optBoolean("compoundView")
        val viewCounts = if (compoundView) displayCounts else groupCounts
        val viewCount = if (compoundView) displayCount else rawCount
        // Page size defaults to 200 and is held to 1..500. The page is clamped, so an out-of-range
        // request shows the last page, and an empty view still reports one page.
        val pageSize = payload.optInt("pageSize", 200).coerceIn(1, 500)
        val pageCount = ((viewCount + pageSize - 1) / pageSize).coerceAtLeast(1L)
        val page = payload.optLong("page").coerceIn(0L, pageCount - 1)
        val ticketTexts = mutableListOf<String>()
        val lineCounts = mutableListOf<Long>()
        val from = page * pageSize.toLong()
        val to = min(viewCount, from + pageSize.toLong())
        for (position in from until to) {
            var remaining = position
            var group = 0
            // Subtracts group sizes to turn the global position into a group and a rank; the last
            // group takes anything left over.
            while (group < viewCounts.lastIndex && remaining >= viewCounts[group]) {
                remaining -= viewCounts[group]
                group += 1
            }
            val miss = counts[group]
            // Gives the number of single tickets this line stands for. A short last chunk yields
            // fewer; for example, 70 numbers in chunks of 11 leave 4.
            val currentCount = when {
                !compoundView -> 1L
                miss == pick -> choose(pool.size, pick)
                miss > pick -> choose(miss, pick)
                pick - miss == 1 -> {
                    val width = 15 - miss
                    val choices = (full.size + width - 1) / width
                    val start = (remaining % choices).toInt() * width
                    min(width, full.size - start).toLong()
                }
                else -> 1L
            }
            lineCounts += currentCount
            val lineText = when {
                compoundView && miss == pick -> "${pool.size}码复式：${format(pool)}"
                compoundView && miss > pick -> "${miss}码复式：${format(unrank(pool, miss, remaining))}"
                compoundView && pick - miss == 1 -> {
                    val width = 15 - miss
                    val choices = ((full.size + width - 1) / width).toLong()
                    // The quotient picks the pool subset and the remainder picks the chunk of
                    // full.
                    val header = unrank(pool, miss, remaining / choices)
                    val chunk = full.drop(((remaining % choices).toInt()) * width).take(width)
                    "胆拖：胆码 ${format(header)}｜拖码 ${format(chunk)}"
                }
                miss >= pick -> {
                    val currentFull = choose(miss, pick)
                    // The quotient picks the miss-subset of the pool and the remainder picks a
                    // pick-subset within it.
                    val header = remaining / currentFull
                    val numbers = unrank(unrank(pool, miss, header), pick, remaining % currentFull)
                    format(numbers)
                }
                else -> {
                    val chunkChoices = choose(full.size, pick - miss)
                    val header = unrank(pool, miss, remaining / chunkChoices)
                    val chunk = unrank(full, pick - miss, remaining % chunkChoices)
                    if (compoundView) "胆拖：胆码 ${format(header)}｜拖码 ${format(chunk)}" else format(header + chunk)
                }
            }
            ticketTexts += lineText
        }
        return JSONObject()
            .put("valid", true)
            .put("count", rawCount)
            .put("compoundCount", displayCount)
            .put("viewCount", viewCount)
            .put("page", page)
            .put("pageSize", pageSize)
            .put("pageCount", pageCount)
            .put("complete", true)
            .put("truncated", viewCount > ticketTexts.size)
            .put("ticketTexts", JSONArray(ticketTexts))
            .put("compoundTicketTexts", JSONArray(ticketTexts))
            .put("error", "")
            .put("pageTicketCount", lineCounts.fold(0L, Math::addExact))
    }
}
