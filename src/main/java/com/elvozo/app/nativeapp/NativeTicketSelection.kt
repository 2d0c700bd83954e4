/*
 * Holds one lottery game's pending selection and its list of added tickets, for both digit games
 * (fc3d, pl3, pl5) and ball games split into zones. Callers choose play and pick, feed digits or
 * balls through selectPosition, selectDigit and toggleBall, then call add, which turns the pending
 * selection into an Entry with its bet count and clears it. Changing play or pick also discards
 * the pending selection. encode and restore carry the whole state through a JSON string, and
 * restore adds to the existing collections rather than replacing them.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

/** Native ticket state that is shared by the game renderers. */
class NativeTicketSelection(val game: String, val star: Int, initialPick: Int) {
    /**
     * maximum is the highest ball number and pick is the balls per bet; supportsBanker false
     * rejects banker marks in that zone.
     */
    data class Zone(val name: String, val maximum: Int, val pick: Int, val supportsBanker: Boolean = true)
    enum class Play(val label: String) { DIRECT(""), GROUP(""), POSITION(""), NUMBERS(""), SINGLE(""), COMPOUND(""), BANKER("") }
    data class Entry(val play: String, val numbers: String, val count: Long)

    /**
     * Decides which flow add follows: digitEntry for these games, lottoEntry for the rest.
     */
    val digitGame = game in setOf("fc3d", "pl3", "pl5")
    private var currentPlay = if (digitGame) Play.DIRECT else Play.SINGLE
    /**
     * Assigning a different play resets groupPool and clears the pending selection; assigning the
     * same play keeps both.
     */
    var play: Play
        get() = currentPlay
        set(value) { if (currentPlay != value) { currentPlay = value; groupPool = false; clearPending() } }
    /**
     * Clamped, so an initial 12 becomes 10; only the kl8 zone reads it.
     */
    private var currentPick = initialPick.coerceIn(1, 10)
    var pick: Int
        get() = currentPick
        set(value) {
            // Only kl8 may change pick; any other game throws IllegalArgumentException.
            require(game == "kl8" && value in 1..10)
            if (currentPick != value) {
                currentPick = value
                // With pick 1 there are no banker slots (pick - 1 is 0), so banker play falls back
                // to SINGLE.
                if (value == 1 && play == Play.BANKER) currentPlay = Play.SINGLE
                clearPending()
            }
        }
    var groupPool = false
        private set
    var position: Int? = null
        private set
    val digits = mutableListOf<Int>()
    /**
     * Keyed by position number and kept sorted, so add joins the positions in order.
     */
    val positions = sortedMapOf<Int, List<Int>>()
    /**
     * Index follows the zone index; kl8 uses only index 0.
     */
    private val selected = List(2) { sortedSetOf<Int>() }
    private val bankers = List(2) { sortedSetOf<Int>() }
    private val entries = mutableListOf<Entry>()
    val tickets: List<Entry> get() = entries
    val totalCount: Long get() = entries.sumOf { it.count }

    /**
     * Recomputed on each read, so the kl8 zone tracks the current pick.
     */
    val zones get() = when (game) {
        "dlt" -> listOf(Zone("前区", 35, 5), Zone("后区", 12, 2))
        "kl8" -> listOf(Zone("选号", 80, pick, pick > 1))
        "ssq" -> listOf(Zone("红球", 33, 6), Zone("蓝球", 16, 1, false))
        else -> emptyList()
    }
    val kl8Banker get() = game == "kl8" && play == Play.BANKER
    /**
     * True when bankers and drags together cover every number in the zone; add then records only
     * the bankers.
     */
    val kl8FullDrag get() = kl8Banker && bankers[0].isNotEmpty() && bankers[0].size + selected[0].size == zones.single().maximum

    fun setPoolGroup(group: Boolean) { groupPool = group }

    fun selectedNumbers(zone: Int, banker: Boolean): Set<Int> = (if (banker) bankers else selected)[zone]
    /**
     * A banker is allowed while fewer than pick - 1 exist, or to remove one already set; pick 5
     * allows four bankers.
     */
    fun canPickKl8Ball(number: Int, banker: Boolean) = if (banker) number in bankers[0] || bankers[0].size < pick - 1 else number !in bankers[0]

    fun selectPosition(next: Int) {
        require(play == Play.POSITION && next in 1..star)
        if (position == next) return
        // Reloads any digits already saved for this position so they can be edited.
        position = next; digits.clear(); digits += positions[next].orEmpty()
    }
    fun selectDigit(number: Int) {
        require(number in 0..9)
        require(play != Play.POSITION || position != null) { "" }
        // Direct and group append in entry order and allow repeats, up to star digits; other plays
        // toggle membership.
        if (play == Play.DIRECT || play == Play.GROUP) {
            require(digits.size < star) { "当前号码已满，请添加或退格" }
            digits += number
        } else if (number in digits) {
            digits.remove(number)
        } else {
            digits += number
        }
    }
    fun undoDigit() { if (digits.isNotEmpty()) digits.removeAt(digits.lastIndex) }
    fun selectAllKl8Drags() {
        require(kl8Banker && bankers[0].isNotEmpty()) { "" }
        selected[0].clear()
        // Three bankers leave 77 drags.
        selected[0] += (1..zones.single().maximum).filter { it !in bankers[0] }
    }
    fun toggleBall(zone: Int, number: Int, banker: Boolean) {
        val target = zones[zone]
        require(number in 1..target.maximum)
        require(!kl8Banker || banker || number !in bankers[zone]) { "已选胆码不能同时作为拖码" }
        val ball = (if (banker) bankers else selected)[zone]
        // A successful remove is a deselect and skips every limit check.
        if (ball.remove(number)) return
        if (banker) {
            // Capping bankers at pick - 1 leaves at least one drag slot per bet.
            require(play == Play.BANKER && target.supportsBanker && ball.size < target.pick - 1) { "${target.name}${target.pick - 1}" }
            // Moving a number between banker and drag keeps the two sets disjoint.
            selected[zone].remove(number)
        } else {
            // Only SINGLE caps drags at pick; compound and banker may exceed it.
            require(play != Play.SINGLE || ball.size < target.pick) { "${target.name}${target.pick}" }
            bankers[zone].remove(number)
        }
        ball += number
    }
    private fun clearPending() {
        position = null; digits.clear(); positions.clear()
        (selected + bankers).forEach { it.clear() }
    }

    fun add() {
        if (digitGame && play == Play.POSITION) {
            val current = requireNotNull(position) { "" }
            require(digits.isNotEmpty()) { "$current" }
            positions[current] = digits.sorted()
            position = null; digits.clear()
            // A positional ticket is added only once all star positions are saved.
            if (positions.size < star) return
            val all = positions.values.toList()
            // Count is the product of digits per position: 2, 3 and 1 digits give 6 bets.
            entries += Entry("$star", all.joinToString("/") { it.joinToString("") }, all.fold(1L) { count, part -> count * part.size })
            positions.clear(); return
        }
        entries += if (digitGame) digitEntry() else lottoEntry()
        // Runs only after a successful entry; a failed require leaves the selection intact.
        clearPending()
    }
    private fun digitEntry(): Entry {
        if (play == Play.NUMBERS) {
            require(digits.size >= if (groupPool) 2 else 1) { "" }
            val normalized = digits.sorted()
            // Pooled group counts multisets of star digits from n, minus the n all-same triples
            // when star is 3: n = 4 gives C(6,3) - 4 = 16. Otherwise it is n to the power star: 4
            // digits at star 3 give 64.
            return Entry("${normalized.size}${if (groupPool) "" else ""}", normalized.joinToString(""),
                if (groupPool) combination(normalized.size + star - 1, star) - if (star == 3) normalized.size else 0 else List(star) { normalized.size }.fold(1L) { a, b -> a * b })
        }
        require(digits.size == star) { "$star" }
        val grouped = play == Play.GROUP
        require(!grouped || star != 3 || digits.distinct().size > 1) { "三位全同号请使用直选" }
        // Group digits are sorted so order does not matter; direct keeps the entered order.
        val numbers = if (grouped) digits.sorted() else digits
        return Entry("$star${play.label}", numbers.joinToString(""), 1)
    }
    private fun lottoEntry(): Entry {
        val targets = zones
        if (play == Play.BANKER) require(bankers.any { it.isNotEmpty() }) { "" }
        val counts = targets.indices.map { index ->
            val markers = bankers[index].size
            val picks = selected[index].size
            // Drags needed per bet: the zone pick minus the bankers already fixed.
            val pickCount = targets[index].pick - markers
            // SINGLE needs exactly that many drags; other plays need at least that many.
            if (play == Play.SINGLE || game == "" && play == Play.BANKER && markers == 0) require(picks == pickCount) { "${targets[index].name}$pickCount" }
            else require(picks >= pickCount) { "${targets[index].name}$pickCount" }
            require(markers <= 0 || picks > pickCount) { "${targets[index].name}的胆码和拖码合计须超过${targets[index].pick}" }
            // Per-zone count C(picks, pickCount); an ssq compound of 8 red and 1 blue gives C(8,6)
            // * C(1,1) = 28.
            combination(picks, pickCount)
        }
        // Bets multiply across zones.
        val count = counts.fold(1L) { a, b -> a * b }
        if (play == Play.COMPOUND) require(count > 1) { "复式号码需组成多于一注" }
        if (kl8FullDrag) return Entry("$pick${bankers[0].size}", formatBalls(bankers[0]), count)
        val numbers = targets.indices.joinToString(" + ") { index ->
            val text = formatBalls(selected[index])
            if (bankers[index].isEmpty()) text else "${formatBalls(bankers[index])}$text]"
        }
        return Entry(if (game == "kl8") "$pick${play.label}" else play.label, numbers, count)
    }

    fun encode(): String = JSONObject().apply {
        // Position 0 encodes no position; restore maps it back to null.
        put("play", play.name); put("pick", pick); put("groupPool", groupPool); put("position", position ?: 0)
        put("digits", JSONArray(digits)); put("positions", JSONObject().apply { positions.forEach { put(it.key.toString(), JSONArray(it.value)) } })
        put("selected", JSONArray(selected.map(::JSONArray))); put("bankers", JSONArray(bankers.map(::JSONArray)))
        put("tickets", JSONArray(entries.map { JSONArray(listOf(it.play, it.numbers, it.count)) }))
    }.toString()

    fun restore(encoded: String) {
        val source = JSONObject(encoded)
        // Writes the backing fields directly, so nothing is cleared, the kl8 check is skipped and
        // pick is not clamped.
        currentPlay = Play.valueOf(source.getString("play")); currentPick = source.getInt("pick")
        groupPool = source.getBoolean("groupPool"); position = source.getInt("position").takeIf { it > 0 }
        // Appends, so any existing digits stay ahead of the restored ones.
        digits += source.getJSONArray("digits").values()
        source.getJSONObject("positions").let { nested -> nested.keys().forEach { positions[it.toInt()] = nested.getJSONArray(it).values() } }
        selected.indices.forEach { selected[it] += source.getJSONArray("selected").getJSONArray(it).values(); bankers[it] += source.getJSONArray("bankers").getJSONArray(it).values() }
        source.getJSONArray("tickets").let { list -> repeat(list.length()) { index -> val row = list.getJSONArray(index); entries += restoreTicket(Entry(row.getString(0), row.getString(1), row.getLong(2))) } }
    }
    private fun JSONArray.values() = (0 until length()).map { getInt(it) }
    /**
     * Rewrites a kl8 ticket matching oldBankerNumbers into the bankers-only form that lottoEntry
     * produces for a full drag.
     */
    private fun restoreTicket(entry: Entry): Entry {
        if (game != "kl8" || !entry.play.endsWith("")) return entry
        val row = oldBankerNumbers.matchEntire(entry.numbers) ?: return entry
        val marked = row.groupValues[1].split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val dragged = row.groupValues[2].split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        // Rewritten only when bankers and drags together are exactly 1 to 80, with no gap or
        // duplicate.
        if ((marked + dragged).sorted() != (1..80).toList()) return entry
        return entry.copy(play = entry.play.removeSuffix("") + "${marked.size}", numbers = formatBalls(marked))
    }

    companion object {
        private val oldBankerNumbers = Regex("")
        /**
         * Zero-pads to two digits, so 7 becomes 07.
         */
        private fun formatBalls(values: Iterable<Int>) = values.joinToString(" ") { it.toString().padStart(2, '0') }
        /** Binomial coefficient C(total, pick); 0 when pick is out of range. */
        fun combination(total: Int, pick: Int): Long {
            if (pick !in 0..total) return 0
            var result = 1L
            // Each step yields C(total, it + 1), so the division is exact: C(5,2) goes 1*5/1 = 5,
            // then 5*4/2 = 10.
            repeat(minOf(pick, total - pick)) { result = result * (total - it) / (it + 1) }
            return result
        }
    }
}
