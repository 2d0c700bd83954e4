/*
 * Answers JSON requests for two calculator families: digit-number filtering for three- to
 * five-digit games, and combination counting for region-based number games. Digit requests are
 * enumerated into lists of zero-padded strings, and each list is stored under a generated id.
 * Later calls (paging, search, view, inversion, segmented jobs) read that list back by id, so
 * those calls need an id from an earlier calculation that has not yet been evicted. Combination
 * requests are stateless: they validate the conditions, group them by region and role, and hand
 * them to the combination data layer for counting and paging. Digit state methods are synchronized
 * on the engine instance.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds mutable per-instance caches, so one engine serves one client flow; the full digit number
 * lists are cached in the companion object and shared by all instances.
 */
class NativeCalculatorEngine {
    /**
     * One parsed digit condition; type is normalized to 1 or -1 when parsed, and structural
     * equality is what lets the last-calculation cache recognise a repeated request.
     */
    private data class Rule(
        val type: Int,
        val form: String,
        val series: String,
        val positions: List<Int>,
        val values: List<Int>,
        val frequencies: List<Int>
    )

    /**
     * Cache key for enumeration: two requests with equal star, rule list (in order) and base set
     * are treated as the same calculation.
     */
    private data class DigitCalculation(
        val star: Int,
        val rules: List<Rule>,
        val base: Set<String>
    )

    /**
     * Single counter used for both result ids and job ids, so every id issued by this instance is
     * unique, whatever its kind.
     */
    private val sequence = AtomicLong(0)
    /**
     * Access-ordered map (third argument true), so any read through result() moves an entry to the
     * end and the first key is always the least recently used one.
     */
    private val digitResults = LinkedHashMap<String, List<String>>(8, 0.75f, true)
    /**
     * Segmented jobs in insertion order; an entry leaves only through digitFinish, and nothing
     * else caps the map's size.
     */
    private val digitJobs = LinkedHashMap<String, List<String>>()
    /**
     * One-entry cache pairing the last calculation key with its enumerated list; it is read and
     * written only inside synchronized digit().
     */
    private var lastDigitCalculation: Pair<DigitCalculation, List<String>>? = null

    fun metadata(payload: JSONObject): JSONObject {
        // A blank game is inferred from star, so {"star":5} gives pl5 and {} gives fc3d.
        val game = payload.optString("game").ifBlank {
            if (payload.optInt("star", 3) >= 5) "pl5" else "fc3d"
        }
        // The default star follows the resolved game, and any value is clamped to 2..5, so star 9
        // becomes 5.
        val star = payload.optInt("star", if (game == "pl5") 5 else 3).coerceIn(2, 5)
        val byForm = NativeDigitConditionData.presets(game, star).groupBy { it.form }
        val forms = byForm.map { (form, options) ->
            JSONObject().apply {
                put("code", form)
                put("name", NativeDigitConditionData.formLabel(form))
                // The preset default series is used unless it is blank, in which case the first
                // preset of that form is used.
                put("defaultSeries", NativeDigitConditionData.defaultSeries(game, star, form).ifBlank {
                    options.first().series
                })
                put("series", JSONArray(options.map { option ->
                    JSONObject().apply {
                        put("code", option.series)
                        put("name", option.label)
                    }
                }))
            }
        }
        return JSONObject().apply {
            put("forms", JSONArray(forms))
        }
    }

    fun options(payload: JSONObject): JSONObject {
        val game = payload.optString("game").ifBlank { "fc3d" }
        val star = payload.optInt("star", if (game == "pl5") 5 else 3).coerceIn(2, 5)
        // Missing form and series fall back to CF and the game's default series for that form and
        // star.
        val form = payload.optString("form", "CF")
        val series = payload.optString(
            "series",
            NativeDigitConditionData.defaultSeries(game, star, form)
        )
        val selectedPositions = jsonInts(payload.optJSONArray("positions"))
        val selectedValues = jsonInts(payload.optJSONArray("values"))
        val selectedFrequencies = jsonInts(payload.optJSONArray("frequencies"))
        // With resetDefaults the caller's selections are discarded below, but they still feed
        // digitOptions, so the offered frequencies reflect them.
        val reset = payload.optBoolean("resetDefaults")
        val metadata = digitOptions(
            game = game,
            star = star,
            form = form,
            series = series,
            positions = selectedPositions,
            values = selectedValues
        )
        return JSONObject().apply {
            put("positions", JSONArray(metadata.positions))
            put("values", JSONArray(metadata.values))
            put("frequencies", JSONArray(metadata.frequencies))
            put("selected", JSONObject().apply {
                // Selections are kept only if the recomputed metadata still offers them, so stale
                // positions from another form drop out silently.
                put("positions", JSONArray(if (reset) emptyList() else selectedPositions.filter(metadata.positions::contains)))
                put("values", JSONArray(if (reset) {
                    // On reset, form DM preselects value 0; every other form resets to no values.
                    if (form == "DM") listOf(0) else emptyList()
                } else {
                    selectedValues.filter(metadata.values::contains)
                }))
                put("frequencies", JSONArray(if (reset) emptyList() else selectedFrequencies.filter(metadata.frequencies::contains)))
            })
            put("requiresValue", metadata.requiresValue)
        }
    }

    @Synchronized
    fun digit(payload: JSONObject): JSONObject {
        // Star is clamped to 2..5; a star of 5 forces pl5 whatever game was sent, and any other
        // game than fc3d, pl3 or pl5 fails the require below.
        val star = payload.optInt("star", 3).coerceIn(2, 5)
        val game = if (star == 5) "pl5" else payload.optString("game").ifBlank { "fc3d" }
        require(game in setOf("fc3d", "pl3", "pl5")) { "unsupported digit calculator: $game" }
        val rules = conditions(payload.optJSONArray("conditions"))
        // Base entries must be exactly star digits long, so for star 3 "123" is kept while "12a"
        // and "1234" are dropped; an empty base means the full number space.
        val base = jsonStrings(payload.optJSONArray("base"))
            .filter { it.length == star && it.all(Char::isDigit) }
            .toSet()
        val calculation = DigitCalculation(star, rules, base)
        // Reuse the previous enumeration when the request is unchanged.
        val result = lastDigitCalculation?.takeIf { it.first == calculation }?.second
            ?: enumerate(star, rules, base).also { lastDigitCalculation = calculation to it }
        // A new id is issued even when the cached list is reused, so repeating a request yields a
        // fresh id that points to the same list.
        return storeDigit(result)
    }

    @Synchronized
    fun digitStart(payload: JSONObject): JSONObject {
        // Runs the whole calculation synchronously and reads the list back through its new id; the
        // job only walks offsets over this finished list.
        val id = digit(payload).optString("id")
        val result = result(id)
        // Job ids come from the same sequence as result ids, so a job id never equals a result id.
        val jobId = "digit-job-${sequence.incrementAndGet()}"
        digitJobs[jobId] = result
        return JSONObject().apply {
            put("jobId", jobId)
            put("total", result.size)
            // Matches the upper limit digitStep clamps to, so a client stepping by this size
            // advances by full segments.
            put("segmentSize", 2_000)
        }
    }

    @Synchronized
    fun digitStep(payload: JSONObject): JSONObject {
        val jobId = payload.optString("jobId")
        val job = digitJobs[jobId] ?: throw IllegalArgumentException("分段任务已失效，请重新计算")
        // Offset is clamped into 0..size, so an offset past the end makes the step report done at
        // once.
        val offset = payload.optInt("offset", 0).coerceIn(0, job.size)
        // Limit is clamped to 1..2000 before adding; with size 4500, offset 4000 and limit 2000,
        // next is capped to 4500 and done is true.
        val next = (offset + payload.optInt("limit", 2_000).coerceIn(1, 2_000)).coerceAtMost(job.size)
        return JSONObject().apply {
            put("offset", next)
            put("done", next >= job.size)
        }
    }

    @Synchronized
    fun digitFinish(payload: JSONObject): JSONObject {
        val jobId = payload.optString("jobId")
        // Removal makes a job single-use: a second finish with the same jobId throws
        // IllegalArgumentException, and the list is stored again under a new result id.
        val result = digitJobs.remove(jobId) ?: throw IllegalArgumentException("分段任务已失效，请重新计算")
        return storeDigit(result)
    }

    @Synchronized
    fun digitQuery(payload: JSONObject): JSONObject {
        // The raw search and star are turned into one digit string by the query helper, and the
        // verdict reports whether that exact string is in the stored list.
        val query = NativeCalculatorResultQuery.digit(
            payload.optString("search"),
            payload.optInt("star", 3)
        )
        val result = result(payload.optString("id"))
        return NativeCalculatorResultQuery.verdict(query, result.contains(query))
    }

    @Synchronized
    fun resultView(payload: JSONObject): JSONObject {
        // Throws IllegalArgumentException when the id has been evicted; a successful read also
        // marks the entry as recently used.
        val source = result(payload.optString("id"))
        val filtered = filter(source, payload.optString("search"))
        // Any mode other than position is treated as direct.
        val mode = if (payload.optString("mode") == "position") "position" else "direct"
        if (mode == "position") {
            val star = payload.optInt("star", 3).coerceIn(2, 5)
            // Position mode regroups the filtered numbers into tickets for the given star; count
            // and sourceCount still report single numbers before and after the search.
            val projected = NativeDigitTicketGrouping.build(filtered, star)
            val rows = projected.position.rows
            return JSONObject().apply {
                put("id", payload.optString("id"))
                put("mode", mode)
                put("count", filtered.size)
                put("sourceCount", source.size)
                put("text", rows.text)
                put("tickets", JSONArray(rows.tickets))
                put("expandedCounts", JSONArray(rows.expandedCounts))
                put("ticketCount", projected.originalCount)
                put("estimatedTickets", projected.position.ticketCount)
                put("verification", JSONObject().apply {
                    put("valid", projected.position.verification.valid)
                    put("added", projected.position.verification.added)
                    put("missing", projected.position.verification.missing)
                    put("duplicates", projected.position.verification.duplicates)
                })
            }
        }
        // Direct mode renders at most 500 numbers, while the counts below still describe the whole
        // filtered list.
        val visible = filtered.take(500)
        return JSONObject().apply {
            put("id", payload.optString("id"))
            put("mode", mode)
            put("count", filtered.size)
            put("sourceCount", source.size)
            put("text", formatResults(visible))
            put("tickets", JSONArray(visible))
            put("expandedCounts", JSONArray(visible.map { 1 }))
            put("ticketCount", filtered.size)
            // Counts ten numbers per ticket, rounded up, so 23 numbers give 3; verification is
            // fixed as valid because each number stands for itself.
            put("estimatedTickets", Math.ceil(filtered.size / 10.0).toInt())
            put("verification", JSONObject().apply {
                put("valid", true)
                put("added", 0)
                put("missing", 0)
                put("duplicates", 0)
            })
        }
    }

    @Synchronized
    fun page(payload: JSONObject): JSONObject {
        val filtered = filter(result(payload.optString("id")), payload.optString("search"))
        // Offset has only a lower bound; an offset past the end gives an empty numbers array with
        // the full count.
        val offset = payload.optInt("offset", 0).coerceAtLeast(0)
        val limit = payload.optInt("limit", 500).coerceIn(1, 2000)
        return JSONObject().apply {
            put("id", payload.optString("id"))
            put("count", filtered.size)
            put("offset", offset)
            put("numbers", JSONArray(filtered.drop(offset).take(limit)))
        }
    }

    @Synchronized
    fun invert(payload: JSONObject): JSONObject {
        val result = result(payload.optString("id"))
        val resultSet = result.toHashSet()
        // Enumerating with no rules and no base returns the cached full space for that star, so
        // the result is every number of that length that is not in the stored list, saved under a
        // new id.
        val base = enumerate(payload.optInt("star", 3).coerceIn(2, 5), emptyList(), emptySet())
        return storeDigit(base.filterNot(resultSet::contains))
    }

    internal fun digitChartCondition(id: String, game: String, star: Int): NativeQuickIndicatorCondition {
        // Only the id lookup holds the engine lock; the conversion then runs outside it on the
        // retrieved list.
        val result = synchronized(this) { result(id) }
        return NativeQuickIndicatorData.digitPasteCondition(game, result, requestedStar = star)
            .copy(label = "计算结果 · ${result.size}注")
    }

    internal fun digitRacingSelection(id: String, star: Int): NativeRacingData.Selection {
        val result = synchronized(this) { result(id) }
        return NativeRacingData.convert(result, star)
    }

    /**
     * Only IllegalArgumentException (from the require checks and explicit throws) becomes an
     * invalid response with the same shape as a success; other exceptions propagate.
     */
    fun combinations(payload: JSONObject): JSONObject {
        return try {
            calculateCombinations(payload)
        } catch (error: IllegalArgumentException) {
            invalidCombination(error.message ?: "组合条件无效")
        }
    }

    private fun calculateCombinations(payload: JSONObject): JSONObject {
        // A missing game defaults to kl8, and only kl8, ssq and dlt pass the check.
        val game = payload.optString("game").ifBlank { "kl8" }
        require(game in setOf("kl8", "ssq", "dlt")) { "unsupported combination calculator: $game" }
        val config = NativeCombinationCalculatorData.game(game)
        // Only kl8 reads playPick, clamped to the region's pick range; the other games always use
        // each region's default pick.
        val selectedPicks = config.regions.map { region ->
            if (game == "kl8") payload.optInt("playPick", region.defaultPick).coerceIn(region.minPick, region.maxPick)
            else region.defaultPick
        }
        val array = payload.optJSONArray("conditions") ?: JSONArray()
        val kl8Filters = if (game == "kl8") {
            parseKl8Filters(payload.optJSONObject("kl8Filters"))
        } else {
            NativeKl8ShapeFilters()
        }
        // Only odd, big and quarter count filters count here, so for kl8 a request with no
        // conditions and only sum or consecutive filters still fails the check below.
        val hasCountFilter = kl8Filters.oddCounts.isNotEmpty() || kl8Filters.bigCounts.isNotEmpty() ||
            kl8Filters.quarterCounts.any { it.isNotEmpty() }
        require(!(game == "kl8" && array.length() <= 0 && !hasCountFilter)) { "快乐8请至少添加一个集合个数条件" }
        // Per-region accumulators keyed by region key; several items with the same role in one
        // region are merged into one set.
        val pools = config.regions.associate { it.key to linkedSetOf<Int>() }
        val suggestions = config.regions.associate { it.key to linkedSetOf<Int>() }
        val kills = config.regions.associate { it.key to linkedSetOf<Int>() }
        val conditions = mutableListOf<NativeCombinationCondition>()
        val seen = mutableSetOf<String>()
        repeat(array.length()) { index ->
            val item = array.optJSONObject(index) ?: throw IllegalArgumentException("第${index + 1}条组合条件无效")
            val requestedZone = item.optString("zoneKey")
            // For kl8 the zone key main is accepted as an alias for numbers.
            val regionKey = if (game == "kl8" && requestedZone == "main") "numbers" else requestedZone
            val regionIndex = config.regions.indexOfFirst { it.key == regionKey }
            require(regionIndex >= 0) { "未知分区：$requestedZone" }
            val region = config.regions[regionIndex]
            val role = item.optString("role", "condition").ifBlank { "condition" }
            require(role in setOf("pool", "dan", "kill", "condition")) { "${region.label}条件角色无效" }
            val numbers = jsonInts(item.optJSONArray("numbers")).toSortedSet()
            val counts = jsonInts(item.optJSONArray("counts")).toSortedSet()
            require(numbers.isNotEmpty()) { "${region.label}存在无效条件" }
            require(numbers.all { it in region.start..region.end }) { "${region.label}号码超出范围" }
            // For kl8 the count limit is at least 13: with pick 10 and 20 numbers, counts 0..13
            // pass, but no count may exceed the number of listed numbers.
            val effectivePick = if (game == "kl8") maxOf(13, selectedPicks[regionIndex]) else selectedPicks[regionIndex]
            require(counts.isNotEmpty() && counts.all { it in 0..effectivePick && it <= numbers.size }) {
                "${region.label}出号个数无效"
            }
            // Records that this region received an item of any role; the completeness check below
            // relies on it.
            seen.add(regionKey)
            // Pool, dan and kill only collect numbers; only the condition role produces a counting
            // condition.
            when (role) {
                "pool" -> pools.getValue(regionKey).addAll(numbers)
                "dan" -> suggestions.getValue(regionKey).addAll(numbers)
                "kill" -> kills.getValue(regionKey).addAll(numbers)
                else -> conditions.add(NativeCombinationCondition(regionKey, numbers, counts, false))
            }
        }
        // kl8 is always complete; other games use an explicit complete flag, or else count as
        // complete only when every region received an item.
        val complete = if (game == "kl8") true else if (payload.has("complete")) payload.optBoolean("complete") else {
            config.regions.all { it.key in seen }
        }
        // Null means the region is unrestricted; otherwise its allowed numbers are the pool plus
        // the dan numbers, so dan numbers are never excluded by the pool.
        val allowed = config.regions.map { region ->
            val pool = pools.getValue(region.key)
            if (pool.isEmpty()) null else pool + suggestions.getValue(region.key)
        }
        val dan = config.regions.map { region -> suggestions.getValue(region.key).takeIf { it.isNotEmpty() } }
        val kill = config.regions.map { region -> kills.getValue(region.key).takeIf { it.isNotEmpty() } }
        // The compound shortcut applies only to kl8 with exactly one item, that item being a
        // counting condition with every count at most 13, and with no shape filters.
        val useCompound = game == "kl8" && array.length() == 1 &&
            conditions.size == 1 && conditions.single().counts.all { it <= 13 } && !kl8Filters.hasAnyFilter()
        if (payload.has("search")) {
            val selectedZone = payload.optString("zoneKey")
            // An unknown or missing zone key falls back to the first region.
            val zoneIndex = config.regions.indexOfFirst { it.key == selectedZone }.coerceAtLeast(0)
            val indices = if (complete) config.regions.indices.toList() else listOf(zoneIndex)
            val search = payload.optString("search")
            val expanded = NativeCalculatorResultQuery.combination(
                search,
                indices.map { config.regions[it] },
                indices.map { selectedPicks[it] }
            )
            // Builds the echo text with two-digit numbers and zones joined by " + ", e.g. 1 and 5
            // then 3 give "01 05 + 03".
            val text = expanded.joinToString(" + ") { zone ->
                zone.joinToString(" ") { selected -> selected.toString().padStart(2, '0') }
            }
            // In the compound case the search matches when its overlap with the condition numbers
            // equals a requested count capped at the pick: with pick 10, count 12 requires an
            // overlap of 10.
            if (useCompound) {
                val condition = conditions.single()
                val count = expanded.single().count(condition.numbers::contains)
                val matched = condition.counts.any { count == minOf(it, selectedPicks.single()) }
                return NativeCalculatorResultQuery.verdict(text, matched)
            }
            // Searched zones use the expanded numbers; the other zones get a placeholder of the
            // first pick-many numbers from the region's start.
            val targets = config.regions.mapIndexed { index, region ->
                val selectedIndex = indices.indexOf(index)
                if (selectedIndex >= 0) expanded[selectedIndex].toSet()
                else (region.start until region.start + selectedPicks[index]).toSet()
            }
            val target = indices.map { config.regions[it].key }.toSet()
            // A searched zone is rejected early if it uses numbers outside its allowed set, omits
            // any dan number, or contains a killed number.
            val invalid = indices.any { index ->
                val group = targets[index]
                val allowedGroup = allowed[index]
                if (allowedGroup != null && !allowedGroup.containsAll(group)) return@any true
                val danGroup = dan[index]
                if (danGroup != null && !group.containsAll(danGroup)) return@any true
                val killGroup = kill[index]
                killGroup != null && killGroup.any(group::contains)
            }
            return if (invalid) NativeCalculatorResultQuery.verdict(text, false) else {
                val selectedConditions = conditions.filter { it.regionKey in target }
                // Counting over singleton regions with conditions, dan and kill limited to the
                // searched zones tells whether this exact ticket survives the remaining filters;
                // any count above zero means it does.
                val existsCount = NativeCombinationCalculatorData.calculate(
                    gameKey = game,
                    allowedByRegion = targets,
                    picks = selectedPicks,
                    conditions = selectedConditions,
                    danByRegion = dan.mapIndexed { index, value -> value.takeIf { index in indices } },
                    killByRegion = kill.mapIndexed { index, value -> value.takeIf { index in indices } },
                    kl8Filters = kl8Filters
                ).totalCount
                NativeCalculatorResultQuery.verdict(text, existsCount > 0L)
            }
        }
        // An incomplete request is counted for one zone only, with the other zones left
        // unconstrained.
        if (!complete) return calculateZone(game, config, payload, selectedPicks, allowed, conditions, dan, kill)
        if (useCompound) {
            val condition = conditions.single()
            return NativeKl8CompoundData.calculate(
                pool = condition.numbers.sorted(),
                counts = condition.counts.sorted(),
                pick = selectedPicks.single(),
                payload = payload
            )
        }
        val result = NativeCombinationCalculatorData.calculate(
            gameKey = game,
            allowedByRegion = allowed,
            picks = selectedPicks,
            conditions = conditions,
            danByRegion = dan,
            killByRegion = kill,
            kl8Filters = kl8Filters
        )
        // Page is zero-based and unbounded above; pageSize is clamped to 1..500.
        val page = payload.optInt("page", 0).coerceAtLeast(0).toLong()
        val pageSize = payload.optInt("pageSize", 500).coerceIn(1, 500)
        val texts = NativeCombinationCalculatorData.page(result, page, pageSize)
        return JSONObject().apply {
            put("valid", true)
            put("error", "")
            put("count", result.totalCount)
            put("displayedCount", texts.size)
            // Truncated is true whenever this page holds fewer texts than the total, which
            // includes every page of a multi-page result.
            put("truncated", texts.size < result.totalCount)
            put("page", page)
            put("pageSize", pageSize)
            put("pageCount", NativeCombinationCalculatorData.pageCount(result, pageSize))
            put("complete", complete)
            put("ticketTexts", JSONArray(texts))
            put("compoundTicketTexts", JSONArray(texts))
            put("zoneResults", JSONArray())
        }
    }

    /**
     * A missing object gives default filters; quarterCounts always yields four sets, and a missing
     * or short array leaves the missing quarters empty.
     */
    private fun parseKl8Filters(value: JSONObject?): NativeKl8ShapeFilters {
        if (value == null) return NativeKl8ShapeFilters()
        val quarterCounts = value.optJSONArray("quarterCounts")
        return NativeKl8ShapeFilters(
            oddCounts = jsonInts(value.optJSONArray("oddCounts")).toSet(),
            bigCounts = jsonInts(value.optJSONArray("bigCounts")).toSet(),
            quarterCounts = (0..3).map { index ->
                jsonInts(quarterCounts?.optJSONArray(index)).toSet()
            },
            sumMinimum = nullableInt(value, "sumMinimum"),
            sumMaximum = nullableInt(value, "sumMaximum"),
            consecutiveMinimum = value.optInt("consecutiveMinimum", 0)
        )
    }

    /**
     * Separates an absent or JSON null key (no bound) from an explicit 0, which optInt alone would
     * not.
     */
    private fun nullableInt(value: JSONObject, key: String): Int? =
        if (value.has(key) && !value.isNull(key)) value.optInt(key) else null

    private fun calculateZone(
        game: String,
        config: NativeCombinationGame,
        payload: JSONObject,
        selectedPicks: List<Int>,
        allowedByRegion: List<Set<Int>?>,
        conditions: List<NativeCombinationCondition>,
        danByRegion: List<Set<Int>?>,
        killByRegion: List<Set<Int>?>
    ): JSONObject {
        val rawZoneKey = payload.optString("zoneKey")
        val zoneKey = if (game == "kl8" && rawZoneKey == "main") "numbers" else rawZoneKey
        // Uses the same main alias and first-region fallback as the search path in
        // calculateCombinations.
        val zoneIndex = config.regions.indexOfFirst { it.key == zoneKey }.takeIf { it >= 0 } ?: 0
        // Only the requested zone is constrained; the other zones use a fixed placeholder pick.
        val regions = config.regions.mapIndexed { index, region ->
            if (index == zoneIndex) allowedByRegion[index]
            else (region.start until region.start + selectedPicks[index]).toSet()
        }
        // Conditions, dan and kill from other zones are dropped so they cannot narrow the count;
        // kl8 shape filters are not passed on in this path.
        val localConditions = conditions.filter { it.regionKey == config.regions[zoneIndex].key }
        val dans = danByRegion.mapIndexed { index, value -> if (index == zoneIndex) value else null }
        val kills = killByRegion.mapIndexed { index, value -> if (index == zoneIndex) value else null }
        // Count and pageCount come from this whole combination count, while the page texts below
        // list only the chosen zone.
        val result = NativeCombinationCalculatorData.calculate(
            gameKey = game,
            allowedByRegion = regions,
            picks = selectedPicks,
            conditions = localConditions,
            danByRegion = dans,
            killByRegion = kills
        )
        val page = payload.optInt("page", 0).coerceAtLeast(0).toLong()
        val pageSize = payload.optInt("pageSize", 500).coerceIn(1, 500)
        val texts = NativeCombinationCalculatorData.pageRegion(result, zoneIndex, page, pageSize)
        return JSONObject().apply {
            put("valid", true)
            put("error", "")
            put("count", result.totalCount)
            put("displayedCount", texts.size)
            put("truncated", texts.size < result.totalCount)
            put("page", page)
            put("pageSize", pageSize)
            put("pageCount", NativeCombinationCalculatorData.pageCount(result, pageSize))
            put("complete", false)
            put("ticketTexts", JSONArray(texts))
            put("compoundTicketTexts", JSONArray(texts))
            put("zoneResults", JSONArray())
        }
    }

    /**
     * Mirrors the field set of a successful response with zero counts, so clients can read both
     * the same way.
     */
    private fun invalidCombination(error: String) = JSONObject().apply {
        put("valid", false)
        put("error", error)
        put("count", 0L)
        put("displayedCount", 0)
        put("truncated", false)
        put("page", 0L)
        put("pageSize", 500)
        put("pageCount", 0L)
        put("complete", false)
        put("ticketTexts", JSONArray())
        put("compoundTicketTexts", JSONArray())
        put("zoneResults", JSONArray())
    }

    private fun enumerate(star: Int, conditions: List<Rule>, base: Set<String>): List<String> {
        // A non-empty base is enumerated in sorted order instead of the full space; the full space
        // for each star is built once, e.g. star 3 gives "000" to "999".
        val candidates = if (base.isNotEmpty()) base.sorted() else allDigitNumbers.computeIfAbsent(star) {
            val size = 10.powInt(it)
            (0 until size).map { value -> value.toString().padStart(it, '0') }
        }
        if (conditions.isEmpty()) return candidates
        // Each rule's positions are mapped to a scope first, so the built rule sees positions
        // relative to the scope along with the original source positions.
        val rules = conditions.map { condition ->
            val scope = digitScope(star, condition.positions)
            NativeCalculatorDigitRule(
                NativeDigitCondition(condition.form, condition.series, condition.series),
                NativeDigitAdvancedSettings(scope.positions.toSet(), condition.values.toSet(), condition.frequencies.toSet()),
                star,
                scope.sourcePositions,
                condition.type > 0
            )
        }
        // A single buffer is refilled with the current candidate's digits before the rules read
        // it, avoiding a new array per candidate; rules.all stops at the first rule that rejects.
        var digits = IntArray(star)
        return candidates.filter { number ->
            for (index in 0 until star) digits[index] = number[index].digitToInt()
            rules.all { it.accepts(number, digits) }
        }
    }

    private fun storeDigit(numbers: List<String>): JSONObject {
        val id = "digit-${sequence.incrementAndGet()}"
        digitResults[id] = numbers
        // Keep only the most recently used results.
        while (digitResults.size > 8) digitResults.remove(digitResults.keys.first())
        return JSONObject().apply {
            put("id", id)
            put("count", numbers.size)
            // The preview is capped at 500 numbers; count always reports the full size.
            put("preview", JSONArray(numbers.take(500)))
        }
    }

    private fun result(id: String): List<String> {
        return digitResults[id] ?: throw IllegalArgumentException("计算结果已失效，请重新计算")
    }

    private fun filter(source: List<String>, rawSearch: String): List<String> {
        // Non-digit characters are removed before matching, so "1-2" searches for "12" and matches
        // "3125" as a substring.
        val search = rawSearch.filter(Char::isDigit)
        return if (search.isBlank()) source else source.filter { it.contains(search) }
    }

    private fun formatResults(numbers: List<String>): String = buildString {
        // Rows hold five numbers separated by two spaces; 27 numbers give 6 rows, with a blank
        // line after row 5 and no trailing newline after row 6.
        val rows = (numbers.size + 4) / 5
        numbers.chunked(5).forEachIndexed { index, row ->
            val rowNumber = index + 1
            append(row.joinToString("  "))
            if (rowNumber % 5 == 0 && rowNumber < rows) append("\n\n")
            else if (rowNumber < rows) append('\n')
        }
    }

    private fun conditions(array: JSONArray?): List<Rule> {
        val result = mutableListOf<Rule>()
        // Non-object entries are skipped; a missing type counts as 1, and any type below zero (but
        // not zero) becomes -1.
        repeat(array?.length() ?: 0) { index ->
            val item = array?.optJSONObject(index) ?: return@repeat
            result.add(
                Rule(
                    type = if (item.optInt("type", 1) < 0) -1 else 1,
                    form = item.optString("form", "CF"),
                    series = item.optString("series", "CF_YS"),
                    positions = jsonInts(item.optJSONArray("positions")).filter { it in 1..5 },
                    values = jsonInts(item.optJSONArray("values")),
                    frequencies = jsonInts(item.optJSONArray("frequencies"))
                )
            )
        }
        return result
    }

    private fun jsonInts(array: JSONArray?): List<Int> {
        // String entries are left out entirely rather than parsed, and other entries are read with
        // optInt.
        if (array == null) return emptyList()
        // String entries are skipped rather than parsed.
        return buildList {
            repeat(array.length()) { index ->
                if (array.opt(index) !is String) add(array.optInt(index))
            }
        }
    }

    private fun jsonStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList { repeat(array.length()) { add(array.optString(it)) } }
    }

    companion object {
        /**
         * Keyed by star and shared across all engine instances; computeIfAbsent builds each list
         * only once.
         */
        private val allDigitNumbers = ConcurrentHashMap<Int, List<String>>()

        private data class DigitScope(
            val positions: List<Int>,
            val sourcePositions: List<Int> = emptyList()
        )

        private fun digitScope(star: Int, selected: List<Int>): DigitScope {
            // Positions are deduplicated and sorted, and non-positive values are dropped, before
            // the scope is chosen.
            val normalized = selected.filter { it > 0 }.distinct().sorted()
            val inRange = normalized.filter { it <= star }
            // With star 3 and three selected positions, the full scope 1, 2, 3 is used with no
            // source mapping.
            if (star == 3 && normalized.size == 3) return DigitScope(listOf(1, 2, 3))
            // For four or five stars, three in-range positions are relabeled 1, 2, 3 and their
            // originals kept: star 5 with [5, 2, 4] gives positions [1, 2, 3] and source positions
            // [2, 4, 5].
            if (star > 3 && inRange.size == 3) return DigitScope(listOf(1, 2, 3), inRange)
            return DigitScope(inRange)
        }

        internal fun digitOptions(
            game: String,
            star: Int,
            form: String,
            series: String,
            positions: List<Int>,
            values: List<Int>,
            checkCancelled: () -> Unit = {}
        ): NativeDigitOptionMetadata {
            val base = NativeDigitConditionData.baseOptionMetadata(game, star, form, series)
            // If the base metadata offers no frequencies, it is returned as is and the scope is
            // never computed.
            if (base.frequencies.isEmpty()) return base
            val scope = digitScope(star, positions)
            // Frequencies are recomputed for the scoped digit count: star 5 with positions [2, 4,
            // 5] recomputes for three digits; without a source mapping the full star is used.
            val scopeSize = scope.sourcePositions.size.takeIf { it > 0 } ?: star
            return base.copy(
                frequencies = NativeDigitConditionData.optionMetadata(
                    game = game,
                    star = scopeSize,
                    form = form,
                    series = series,
                    selectedPositions = scope.positions,
                    selectedValues = values,
                    checkCancelled = checkCancelled
                ).frequencies
            )
        }
    }
}

/**
 * Integer power by repeated multiplication; non-positive exponents return 1.
 */
internal fun Int.powInt(exponent: Int): Int {
    var result = 1
    for (step in 0 until exponent) {
        result *= this
    }
    return result
}
