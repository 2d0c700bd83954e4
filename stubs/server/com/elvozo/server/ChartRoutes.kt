/*
 * SERVER REPLACEMENT: the rotation-matrix (旋转矩阵) endpoints of the chart tools
 * (NativeRotationMatrixActivity, NativeLottoMatrixWorkbench, NativeKl8SharedEngine). A matrix
 * "m numbers, n per ticket, 中zj保bj" is a set of n-number tickets from the m numbers such that,
 * whichever zj of the m numbers are drawn, some ticket holds at least bj of them. The full option
 * (zj = bj = n) is every n-combination; the others are built greedily (each step takes the ticket
 * that guarantees the most uncovered zj-subsets) and then verified against every zj-subset.
 * Options that would take too long to build are not offered.
 */
package com.elvozo.server

import java.util.BitSet
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_FULL_TICKETS = 200_000L
private const val MAX_BUILD_SIZE = 5_000L

/** Ticket sizes of the zones the lottery matrix reads, as the app's NativeRotationMatrixData names them. */
private val lotteryZones = mapOf(
    "ssq" to listOf("red" to 6, "blue" to 1),
    "dlt" to listOf("front" to 5, "back" to 2),
)

private fun combinations(total: Int, size: Int): Long {
    if (size < 0 || size > total) return 0
    var result = 1L
    for (i in 1..size) result = result * (total - size + i) / i
    return result
}

/** Every size-subset of 0 until total, as index lists in lexicographic order. */
private fun subsets(total: Int, size: Int): List<IntArray> {
    val out = ArrayList<IntArray>()
    val current = IntArray(size)
    fun fill(position: Int, start: Int) {
        if (position == size) { out += current.copyOf(); return }
        for (value in start..total - (size - position)) { current[position] = value; fill(position + 1, value + 1) }
    }
    fill(0, 0)
    return out
}

private fun mask(indices: IntArray): Long = indices.fold(0L) { acc, i -> acc or (1L shl i) }

/** Whether a matrix can be built here within the size limits. */
private fun buildable(m: Int, n: Int, zj: Int, bj: Int): Boolean =
    m in 1..62 && n in 1..m && zj in 1..m && bj in 1..minOf(n, zj) &&
        (zj == n && bj == n && combinations(m, n) <= MAX_FULL_TICKETS ||
            combinations(m, n) <= MAX_BUILD_SIZE && combinations(m, zj) <= MAX_BUILD_SIZE)

/** The tickets (index lists into the chosen numbers) of the matrix, smallest set found greedily. */
private fun matrix(m: Int, n: Int, zj: Int, bj: Int): List<IntArray> {
    val tickets = subsets(m, n)
    if (zj == n && bj == n) return tickets
    val targets = subsets(m, zj).map(::mask)
    val covers = tickets.map { ticket ->
        val bits = mask(ticket)
        BitSet(targets.size).also { set -> targets.forEachIndexed { index, target -> if (java.lang.Long.bitCount(bits and target) >= bj) set.set(index) } }
    }
    val uncovered = BitSet(targets.size).apply { set(0, targets.size) }
    val chosen = ArrayList<IntArray>()
    while (!uncovered.isEmpty) {
        var best = -1
        var bestCount = 0
        covers.forEachIndexed { index, cover ->
            val count = (cover.clone() as BitSet).apply { and(uncovered) }.cardinality()
            if (count > bestCount) { best = index; bestCount = count }
        }
        if (best < 0) break
        chosen += tickets[best]
        uncovered.andNot(covers[best])
    }
    return chosen
}

/** Every zj-subset of the m numbers meets some ticket in at least bj numbers. */
private fun verify(m: Int, zj: Int, bj: Int, tickets: List<IntArray>): Boolean {
    val masks = tickets.map(::mask)
    return subsets(m, zj).all { target -> val bits = mask(target); masks.any { java.lang.Long.bitCount(it and bits) >= bj } }
}

private fun numbers(value: JSONArray?): List<Int> =
    (0 until (value?.length() ?: 0)).map { value!!.getInt(it) }.distinct().sorted()

/** One zone's tickets as number lists, or a 400 when the request cannot be built. */
private fun zoneTickets(numbers: List<Int>, n: Int, zj: Int, bj: Int): List<List<Int>> {
    if (!buildable(numbers.size, n, zj, bj)) fail(400, "MATRIX_UNAVAILABLE", "${numbers.size}码选${n}中${zj}保${bj}暂无可用矩阵")
    val tickets = matrix(numbers.size, n, zj, bj)
    if (!verify(numbers.size, zj, bj, tickets)) fail(500, "MATRIX_VERIFY_FAILED", "矩阵覆盖验证未通过")
    return tickets.map { ticket -> ticket.map { numbers[it] } }
}

fun ElvozoServer.installChartRoutes() {
    route("GET", "/api/rotation-matrix/options") { call ->
        val m = call.query("m")?.toIntOrNull()?.takeIf { it in 1..80 } ?: fail(400, "BAD_REQUEST", "选号数量无效")
        val options = (1..minOf(m, 10)).flatMap { n ->
            (1..n).flatMap { zj -> (1..zj).map { bj -> Triple(n, zj, bj) } }
        }.filter { (n, zj, bj) -> buildable(m, n, zj, bj) }.map { (n, zj, bj) ->
            val full = zj == n && bj == n
            JSONObject().put("n", n).put("zj", zj).put("bj", bj).put("full", full)
                .put("count", if (full) combinations(m, n) else matrix(m, n, zj, bj).size.toLong())
        }
        call.ok(JSONObject().put("m", m).put("options", call.array(options)))
    }

    route("POST", "/api/rotation-matrix/calculate") { call ->
        val body = call.body
        val numbers = numbers(body.optJSONArray("numbers"))
        val n = body.optInt("n")
        val zj = body.optInt("zj")
        val bj = body.optInt("bj")
        val tickets = zoneTickets(numbers, n, zj, bj)
        call.ok(JSONObject().put("numbers", JSONArray(numbers)).put("n", n).put("zj", zj).put("bj", bj)
            .put("source", if (zj == n && bj == n) "full" else "matrix")
            .put("tickets", call.array(tickets.map { JSONArray(it) }))
            .put("count", tickets.size).put("amount", tickets.size * 2L)
            .put("verification", JSONObject().put("passed", true)))
    }

    route("POST", "/api/rotation-matrix/calculate-lottery") { call ->
        val body = call.body
        val game = body.optString("gameKey")
        val rules = lotteryZones[game] ?: fail(400, "UNKNOWN_GAME", "旋转矩阵不支持该彩种")
        val zones = body.optJSONObject("zones") ?: fail(400, "BAD_REQUEST", "缺少分区")
        var full = true
        val perZone = rules.map { (key, pick) ->
            val zone = zones.optJSONObject(key) ?: fail(400, "BAD_REQUEST", "缺少分区 $key")
            val zj = zone.optInt("zj")
            val bj = zone.optInt("bj")
            full = full && zj == pick && bj == pick
            zoneTickets(numbers(zone.optJSONArray("numbers")), pick, zj, bj)
        }
        // Every combination of one ticket per zone is a ticket of the whole matrix.
        val tickets = perZone.fold(listOf(emptyList<List<Int>>())) { acc, zone -> acc.flatMap { prefix -> zone.map { prefix + listOf(it) } } }
        if (tickets.size > MAX_FULL_TICKETS) fail(400, "MATRIX_TOO_LARGE", "矩阵注数过多，请减少选号")
        call.ok(JSONObject().put("gameKey", game).put("source", if (full) "full" else "matrix")
            .put("tickets", call.array(tickets.map { ticket -> JSONArray(ticket.map { JSONArray(it) }) }))
            .put("count", tickets.size).put("amount", tickets.size * 2L)
            .put("verification", JSONObject().put("passed", true)))
    }
}
