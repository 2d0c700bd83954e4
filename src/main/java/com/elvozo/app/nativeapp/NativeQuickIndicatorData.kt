/*
 * Builds, normalizes and scores quick-indicator conditions for the digit games fc3d, pl3 and pl5
 * and the official games ssq, dlt and kl8. Each factory method checks its inputs, clamps or
 * filters them to the game's zone, builds a display label, and tags the resulting
 * NativeQuickIndicatorCondition with one of the KIND constants. validate runs the factory that
 * matches a stored kind again, so saved conditions come back normalized. evaluateRows and
 * rawOccurrence turn draw rows into per-row occurrence counts, and matches decides whether a count
 * is a hit. probabilityBuckets gives the theoretical distribution of counts and memoizes it in a
 * shared concurrent cache.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.text.Regex

/**
 * Holds no mutable state except probabilityCache, so every method except probabilityBuckets
 * depends only on its arguments and the data objects it queries.
 */
object NativeQuickIndicatorData {
    /**
     * These strings are stored in condition.kind and drive the dispatch in rawOccurrence,
     * evaluateRows, matches, validate and calculateProbabilityBuckets; any other value makes
     * rawOccurrence and validate throw IllegalArgumentException.
     */
    const val KIND_NUMBER = "number"
    const val KIND_DIGIT_RULE = "digit-rule"
    const val KIND_DIGIT_DROP = "digit-drop"
    const val KIND_DIGIT_PUSH = "digit-push"
    const val KIND_DIGIT_PASTE = "digit-paste"
    const val KIND_OFFICIAL_DROP = "official-drop"
    const val KIND_LOTTO_SET = "lotto-set"
    const val KIND_LOTTO_COMPOUND = "lotto-compound"
    const val KIND_KL8_RELATION = "kl8-relation"

    /**
     * Games whose draws are read as fixed-width digit strings. Their star defaults to 5 for pl5
     * and 3 for the others.
     */
    private val digitGames = setOf("fc3d", "pl3", "pl5")
    private val officialGames = setOf("ssq", "dlt", "kl8")
    /**
     * Shared by all threads and keyed by cacheKey. Nothing in this object removes entries, so each
     * distinct condition keeps its bucket list for the life of the process.
     */
    private val probabilityCache = ConcurrentHashMap<String, List<NativeQuickProbabilityBucket>>()

    /**
     * Creates a KIND_NUMBER condition for one number without throwing on out-of-range input, apart
     * from an unknown zone. For example, with a zone whose drawCount is 5, a threshold of 0
     * becomes 1 and a threshold of 9 becomes 5. A selected number below the zone minimum becomes
     * the minimum.
     */
    fun defaultCondition(
        game: String,
        zoneKey: String,
        selectedNumber: Int,
        threshold: Int = 1,
        matchMode: String = "above",
    ): NativeQuickIndicatorCondition {
        val zone = zone(game, zoneKey)
        val number = selectedNumber.coerceIn(zone.minimum, zone.maximum)
        val mode = normalizeMode(matchMode)
        val count = threshold.coerceIn(1, zone.drawCount)
        // The star is set here so that digit-game number conditions carry a width like the
        // digit-rule conditions do; official games get 0.
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = zone.key,
            kind = KIND_NUMBER,
            label = numberLabel(game, zone, setOf(number), count, mode),
            selectedNumbers = setOf(number),
            star = if (game == "pl5") 5 else if (game in digitGames) 3 else 0,
            threshold = count,
            matchMode = mode,
        )
    }

    /**
     * Builds a KIND_DIGIT_PASTE condition from pasted strings. NativeDigitPasteChart.compile turns
     * them into the stored set, and an empty result throws IllegalArgumentException through
     * require. The label counts distinct input strings, which can differ from the compiled size.
     * Any mode other than "direct" is shown with the second label.
     */
    fun digitPasteCondition(
        game: String,
        numbers: Collection<String>,
        mode: String = "direct",
        requestedStar: Int? = null,
    ): NativeQuickIndicatorCondition {
        val compiled = NativeDigitPasteChart.compile(numbers, game, mode, requestedStar)
        require(compiled.isNotEmpty()) {
            "请粘贴完整${NativeDigitPasteChart.width(game)}位号码"
        }
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = "main",
            kind = KIND_DIGIT_PASTE,
            label = "粘贴出图 · ${if (mode == "direct") "直选" else "组选"} · ${numbers.toSet().size}注",
            star = requestedStar ?: NativeDigitPasteChart.width(game),
            matchMode = mode,
            pastedNumbers = compiled,
        )
    }

    /**
     * Builds a KIND_DIGIT_RULE condition. It requires a digit game and a star that fits the game:
     * 4 or 5 for pl5, exactly 3 otherwise. The form and series must name a preset for that game
     * and star, or the method throws. Positions, values and frequencies outside the preset's
     * allowed metadata are dropped without an error. The remaining values are sorted, so the label
     * lists them in ascending order.
     */
    fun digitCondition(
        game: String,
        form: String,
        series: String,
        positions: Set<Int> = emptySet(),
        values: Set<Int> = emptySet(),
        frequencies: Set<Int> = emptySet(),
        requestedStar: Int? = null,
    ): NativeQuickIndicatorCondition {
        require(game in digitGames) { "快捷指标不支持数字彩：$game" }
        val star = requestedStar ?: if (game == "pl5") 5 else 3
        require(if (game == "pl5") star in 4..5 else star == 3) { "快捷指标星级与号码规则不一致" }
        val preset = NativeDigitConditionData.presets(game, star).firstOrNull {
            it.form == form && it.series == series
        } ?: throw IllegalArgumentException("未知快捷指标：$game/$form/$series")
        val allowed = NativeDigitConditionData.baseOptionMetadata(game, star, form, series)
        val scopedPositions = positions.filter { it in allowed.positions }.sorted().toSet()
        val scopedValues = values.filter { it in allowed.values }.sorted().toSet()
        val scopedFrequencies = frequencies.filter { it in allowed.frequencies }.sorted().toSet()
        // The detail parts are joined with " · " and left out of the label when none are present.
        // When a preset needs a value and none is given, the label shows the "no limit" text;
        // digitCalculationValues later expands the empty set to every value option.
        val details = buildList {
            if (scopedPositions.isNotEmpty()) add("${scopedPositions.joinToString(",")}位")
            if (scopedValues.isNotEmpty()) add("值${compact(scopedValues)}")
            else if (allowed.requiresValue) add("值不限")
            if (scopedFrequencies.isNotEmpty()) add("${compact(scopedFrequencies)}次")
        }.joinToString(" · ")
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = "main",
            kind = KIND_DIGIT_RULE,
            label = "${NativeDigitConditionData.formLabel(form)}·${preset.label}${
                if (details.isBlank()) "" else " · $details"
            }",
            star = star,
            form = form,
            series = series,
            positions = scopedPositions,
            values = scopedValues,
            frequencies = scopedFrequencies,
            threshold = 1,
            matchMode = "above",
        )
    }

    /**
     * Builds a KIND_DIGIT_DROP condition. Positions are limited to 1..star and values to 0..9.
     * Counts are limited to 0..scale, where scale is the number of chosen positions, or star when
     * none are chosen. If no count survives, the set becomes {scale}. For example, with star 3, no
     * positions and counts {7}, the result is {3}.
     */
    fun digitDropCondition(
        game: String,
        positions: Set<Int> = emptySet(),
        values: Set<Int> = emptySet(),
        counts: Set<Int> = setOf(0),
        lag: Int = 1,
        requestedStar: Int? = null,
    ): NativeQuickIndicatorCondition {
        require(game in digitGames) { "掉号不支持彩种：$game" }
        val star = requestedStar ?: digitWidth(game)
        val scopedPositions = positions.filter { it in 1..star }.sorted().toSet()
        val scopedValues = values.filter { it in 0..9 }.sorted().toSet()
        val scale = scopedPositions.size.takeIf { it > 0 } ?: star
        val dropCounts = counts.filter { it in 0..scale }.sorted().toSet()
            .ifEmpty { setOf(scale) }
        // Lag is the number of rows back used as the comparison draw; evaluateDigitDrop reads
        // rows[index - lag].
        val safeLag = lag.coerceIn(1, 999)
        val positionLabel = scopedPositions.takeIf { it.isNotEmpty() }?.joinToString(",")
            ?.let { "${it}位" } ?: "任意位置"
        val valueLabel = scopedValues.takeIf { it.isNotEmpty() }?.let { "胆${compact(it)}" } ?: "不限胆"
        // form and series are fixed to "DM" so this condition carries the same shape fields as
        // digit-rule conditions; its evaluation never reads them.
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = "main",
            kind = KIND_DIGIT_DROP,
            label = "${safeLag}期前 · ${dropCounts.joinToString("/") { "掉$it" }}" +
                " · $positionLabel · $valueLabel",
            selectedNumbers = scopedValues,
            star = star,
            form = "DM",
            series = "DM",
            positions = scopedPositions,
            values = scopedValues,
            threshold = 1,
            matchMode = "above",
            counts = dropCounts,
            lag = safeLag,
        )
    }

    /**
     * Builds a KIND_DIGIT_PUSH condition. Only "3" and "unique7" are accepted as modes, because
     * evaluateDigitPush's windowSize returns null for anything else and every row would be
     * ineligible. Positions outside 1..star are dropped.
     */
    fun digitPushCondition(
        game: String,
        positions: Set<Int> = emptySet(),
        mode: String = "3",
        digit: Int,
        requestedStar: Int? = null,
    ): NativeQuickIndicatorCondition {
        require(game in digitGames) { "胆推动不支持彩种：$game" }
        require(mode in setOf("3", "unique7")) { "胆推动统计方式无效" }
        require(digit in 0..9) { "请选择0至9的推动胆" }
        val star = requestedStar ?: digitWidth(game)
        val scopedPositions = positions.filter { it in 1..star }.sorted().toSet()
        val positionLabel = scopedPositions.takeIf { it.isNotEmpty() }?.joinToString(",")
            ?.let { "${it}位" } ?: "任意位置"
        val modeLabel = if (mode == "unique7") "7不同" else "3期"
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = "main",
            kind = KIND_DIGIT_PUSH,
            label = "胆推动 · $modeLabel · 胆$digit · $positionLabel",
            selectedNumbers = setOf(digit),
            star = star,
            positions = scopedPositions,
            threshold = 1,
            matchMode = "above",
            pushMode = mode,
            pushDigit = digit,
        )
    }

    /**
     * Builds a KIND_LOTTO_SET condition for official games; digit games are rejected. Numbers
     * outside the zone are dropped, and at least one must remain. The threshold is clamped to
     * 0..drawCount. Unlike the other filters, every entry in counts must already be in
     * 0..drawCount, or the method throws.
     */
    fun lottoCondition(
        game: String,
        zoneKey: String,
        selectedNumbers: Set<Int>,
        threshold: Int = 1,
        matchMode: String = "above",
        counts: Set<Int> = emptySet(),
    ): NativeQuickIndicatorCondition {
        require(game !in digitGames) { "数字彩必须使用数字规则快捷指标" }
        val zone = zone(game, zoneKey)
        val numbers = selectedNumbers.filter { it in zone.minimum..zone.maximum }.sorted().toSet()
        require(numbers.isNotEmpty()) { "请至少选择一个号码" }
        val safeCount = threshold.coerceIn(0, zone.drawCount)
        // For kl8 a threshold of 0 forces "fixed", so matches asks for exactly zero hits. In
        // "above" mode a threshold of 0 would match every row.
        val mode = if (game == "kl8" && safeCount == 0) "fixed" else normalizeMode(matchMode)
        counts.forEach { require(it in 0..zone.drawCount) { "出号次数超出当前球区" } }
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = zone.key,
            kind = KIND_LOTTO_SET,
            label = numberLabel(game, zone, numbers, safeCount, mode) +
                if (counts.size > 1 && mode == "fixed") {
                    " · 固定出${counts.sorted().joinToString("/")}"
                } else "",
            selectedNumbers = numbers,
            threshold = safeCount,
            matchMode = mode,
            counts = counts,
        )
    }

    /**
     * Builds a kl8 KIND_KL8_RELATION condition from 1 to 20 core numbers in 1..80, an observed
     * number in 1..80 and a lag in 1..5. Numbers in the label are zero-padded to two digits, so 7
     * is shown as 07.
     */
    fun relationCondition(
        core: Set<Int>,
        observed: Int,
        lag: Int,
    ): NativeQuickIndicatorCondition {
        require(core.isNotEmpty() && core.size <= 20 && core.all { it in 1..80 }) { "请选择1至20个核心号码" }
        require(observed in 1..80 && lag in 1..5) { "观察号或期距无效" }
        return NativeQuickIndicatorCondition(
            game = "kl8",
            zoneKey = "main",
            kind = KIND_KL8_RELATION,
            label = "关系号 · 核心${core.sorted().joinToString(" ") { it.toString().padStart(2, '0') }} · ${lag}期后观察${observed.toString().padStart(2, '0')}",
            selectedNumbers = core.toSortedSet(),
            lag = lag,
            observedNumber = observed,
        )
    }

    /**
     * Builds a KIND_LOTTO_COMPOUND condition from per-zone rules that must all hold at once. Each
     * rule keeps only numbers inside its zone and counts in 0..min(kept numbers, drawCount). A
     * rule left with no numbers or no counts throws. For example, numbers {3, 99} in a 1..33 zone
     * that draws 6 shrink to {3}, so only counts 0 and 1 survive.
     */
    fun lottoCompoundCondition(
        game: String,
        conditions: List<NativeLottoSetRule>,
        playPick: Int = 0,
    ): NativeQuickIndicatorCondition {
        require(game in officialGames) { "官方彩复合条件不支持彩种：$game" }
        val normalized = conditions.map { rule ->
            val zone = zone(game, rule.zoneKey)
            val numbers = rule.numbers.filter { it in zone.minimum..zone.maximum }.sorted().toSet()
            val counts = rule.counts.filter { it in 0..minOf(numbers.size, zone.drawCount) }
                .sorted().toSet()
            require(numbers.isNotEmpty() && counts.isNotEmpty()) { "${zone.name}存在无效条件" }
            NativeLottoSetRule(zone.key, numbers, counts)
        }
        require(normalized.isNotEmpty()) { "请至少添加一个出图条件" }
        // For kl8 the play pick must be 0 or 1..10, and 0 becomes the default of 5. Other games
        // always store 0.
        val validatedPlayPick = if (game == "kl8") {
            require(playPick == 0 || playPick in 1..10) { "快乐8快捷指标玩法必须是选1至选10" }
            playPick.takeIf { it != 0 } ?: 5
        } else {
            0
        }
        // The first rule's zone and numbers fill the single-zone fields (zoneKey and
        // selectedNumbers). Evaluation of this kind reads lottoConditions instead.
        val zone = zone(game, normalized.first().zoneKey)
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = zone.key,
            kind = KIND_LOTTO_COMPOUND,
            label = normalized.joinToString(" 且 ") { rule ->
                val ruleZone = zone(game, rule.zoneKey)
                "${ruleZone.name}[" +
                    "${rule.numbers.joinToString(" ") { it.toString().padStart(2, '0') }}]" +
                    "出${rule.counts.joinToString("/")}"
            },
            selectedNumbers = normalized.first().numbers,
            threshold = 1,
            matchMode = "above",
            lottoConditions = normalized,
            playPick = validatedPlayPick,
        )
    }

    /**
     * Returns ten conditions, one for each digit 0..9, each a "DM" digit rule for that digit with
     * the label replaced. Positions and frequencies are carried over only when the base is itself
     * a "DM" digit rule; otherwise they are empty. Each entry goes through digitCondition, so it
     * throws if no "DM" preset exists for the base star.
     */
    fun digitComparisonConditions(base: NativeQuickIndicatorCondition): List<NativeQuickIndicatorCondition> {
        require(base.game in digitGames) { "胆码同屏不支持彩种：${base.game}" }
        val scoped = base.takeIf { it.kind == KIND_DIGIT_RULE && it.form == "DM" }
        return (0..9).map { digit ->
            digitCondition(
                game = base.game,
                form = "DM",
                series = "DM",
                positions = scoped?.positions ?: emptySet(),
                values = setOf(digit),
                frequencies = scoped?.frequencies ?: emptySet(),
                requestedStar = base.star,
            ).copy(label = "胆$digit")
        }
    }

    /**
     * Returns one condition for each preset that shares the base form, and keeps the base
     * positions, values and frequencies. digitCondition filters those sets again against each
     * preset's allowed metadata, so some entries may lose options the base had.
     */
    fun shapeComparisonConditions(
        base: NativeQuickIndicatorCondition,
    ): List<NativeQuickIndicatorCondition> {
        require(base.game in digitGames) { "形态同屏不支持彩种：${base.game}" }
        require(base.kind == KIND_DIGIT_RULE) { "形态同屏需要普通数字指标" }
        return NativeDigitConditionData.presets(base.game, base.star)
            .filter { it.form == base.form }
            .map { preset ->
                digitCondition(
                    game = base.game,
                    form = preset.form,
                    series = preset.series,
                    positions = base.positions,
                    values = base.values,
                    frequencies = base.frequencies,
                    requestedStar = base.star,
                ).copy(label = preset.label)
            }
    }

    /**
     * Builds a KIND_OFFICIAL_DROP condition. An empty selection means the whole zone, both in the
     * label and in evaluateOfficialDrop. Counts outside 0..drawCount are dropped, and at least one
     * must remain. The mode defaults to "fixed", and only "fixed" stays fixed after normalizeMode.
     */
    fun officialDropCondition(
        game: String,
        zoneKey: String,
        selectedNumbers: Set<Int> = emptySet(),
        counts: Set<Int>,
        matchMode: String = "fixed",
        lag: Int = 1,
    ): NativeQuickIndicatorCondition {
        require(game in officialGames) { "官方掉号不支持彩种：$game" }
        val zone = zone(game, zoneKey)
        val numbers = selectedNumbers.filter { it in zone.minimum..zone.maximum }.sorted().toSet()
        val normalizedCounts = counts.filter { it in 0..zone.drawCount }.sorted().toSet()
        require(normalizedCounts.isNotEmpty()) { "请至少选择一个掉号个数" }
        val mode = normalizeMode(matchMode)
        val safeLag = lag.coerceIn(1, 999)
        val scope = if (numbers.isEmpty()) "全部号码" else "所选${numbers.size}码"
        return NativeQuickIndicatorCondition(
            game = game,
            zoneKey = zone.key,
            kind = KIND_OFFICIAL_DROP,
            label = "${zone.name}掉号 · $scope · ${normalizedCounts.joinToString("/") { "出$it" }} · ${safeLag}期前",
            selectedNumbers = numbers,
            threshold = 1,
            matchMode = mode,
            counts = normalizedCounts,
            lag = safeLag,
        )
    }

    /**
     * Scores a single row without looking at other rows, so the kinds that compare draws across
     * rows throw here and must go through evaluateRows. The zone parameter defaults to the
     * condition's own zone but can be passed in to skip the lookup.
     */
    fun rawOccurrence(
        row: NativeDrawRow,
        condition: NativeQuickIndicatorCondition,
        zone: NativeOmissionZone = zone(condition.game, condition.zoneKey),
    ): Int = when (condition.kind) {
        // KIND_NUMBER counts list entries, so a value that appears twice in the row counts twice.
        // KIND_LOTTO_SET deduplicates first.
        KIND_NUMBER -> rowZoneValues(row, zone).count { it in condition.selectedNumbers }
        KIND_LOTTO_SET ->
            rowZoneValues(row, zone).toSet().count { it in condition.selectedNumbers }
        KIND_LOTTO_COMPOUND -> if (compoundMatches(row, condition)) 1 else 0
        // The first star values must all parse as single digits 0..9, or the row scores 0. For
        // example, with star 3, the values "1", "x", "5" give a score of 0.
        KIND_DIGIT_RULE -> row.values.take(condition.star)
            .mapNotNull { it.toIntOrNull()?.takeIf { digit -> digit in 0..9 } }
            .takeIf { it.size == condition.star }
            ?.joinToString("")
            ?.let { digitOccurrence(it, condition) }
            ?: 0
        // Compares the raw first star strings joined together, with no parsing, so the stored
        // pasted numbers must use the same text form as the row values.
        KIND_DIGIT_PASTE -> if (row.values.take(condition.star).joinToString("") in condition.pastedNumbers) 1 else 0
        KIND_DIGIT_DROP, KIND_DIGIT_PUSH, KIND_OFFICIAL_DROP, KIND_KL8_RELATION ->
            throw IllegalArgumentException("${condition.kind}需要完整历史数据")
        else -> throw IllegalArgumentException("未知快捷指标类型：${condition.kind}")
    }

    /**
     * Scores every row and returns one evaluation per row in the same order. The history kinds
     * treat the row lag positions earlier in the list as the earlier draw, so callers must pass
     * rows in that order.
     */
    fun evaluateRows(
        rows: List<NativeDrawRow>,
        condition: NativeQuickIndicatorCondition,
    ): List<NativeQuickRowEvaluation> {
        return when (condition.kind) {
            KIND_DIGIT_DROP -> evaluateDigitDrop(rows, condition)
            KIND_DIGIT_PUSH -> evaluateDigitPush(rows, condition)
            KIND_OFFICIAL_DROP -> evaluateOfficialDrop(rows, condition)
            KIND_KL8_RELATION -> {
                // A row is eligible only if its index appears as a targetIndex in the relation
                // records. Its occurrence is 1 when any value in the row parses to the observed
                // number.
                val keys = NativeKl8Relation.build(
                    rows,
                    condition.selectedNumbers,
                    condition.lag,
                ).records.map { it.targetIndex }.toSet()
                rows.mapIndexed { index, row ->
                    NativeQuickRowEvaluation(
                        row = row,
                        rawHitCount = if (row.values.any { it.toIntOrNull() == condition.observedNumber }) 1 else 0,
                        include = index in keys,
                    )
                }
            }
            else -> rows.map { row ->
                NativeQuickRowEvaluation(row, rawOccurrence(row, condition))
            }
        }
    }

    /**
     * Checks the cache and then stores the result without a lock. Two threads that miss on the
     * same key may both compute a list, and the later store replaces the earlier one.
     */
    fun probabilityBuckets(condition: NativeQuickIndicatorCondition): List<NativeQuickProbabilityBucket> {
        val key = cacheKey(condition)
        probabilityCache[key]?.let { return it }
        return calculateProbabilityBuckets(condition).also { probabilityCache[key] = it }
    }

    /**
     * Decides whether an occurrence count is a hit. Binary kinds hit on any positive count. For
     * example, with threshold 2 and a count of 3, "above" mode hits and "fixed" mode does not. A
     * lotto set in fixed mode with explicit counts hits on membership in those counts instead of
     * on the threshold.
     */
    fun matches(
        hitCount: Int,
        condition: NativeQuickIndicatorCondition,
    ): Boolean = when (condition.kind) {
        KIND_LOTTO_SET -> if (condition.matchMode == "fixed" && condition.counts.isNotEmpty()) {
            hitCount in condition.counts
        } else if (condition.matchMode == "fixed") hitCount == condition.threshold
        else hitCount >= condition.threshold
        KIND_DIGIT_PASTE -> hitCount > 0
        KIND_LOTTO_COMPOUND, KIND_DIGIT_DROP, KIND_DIGIT_PUSH, KIND_OFFICIAL_DROP -> hitCount > 0
        else -> if (condition.matchMode == "fixed") {
            hitCount == condition.threshold
        } else {
            hitCount >= condition.threshold
        }
    }

    /**
     * Rebuilds a stored condition through its factory so that old or hand-edited values are
     * clamped and labels are regenerated. Any require failure is passed on as
     * IllegalArgumentException. The paste kind is the only one that keeps its stored label.
     */
    fun validate(condition: NativeQuickIndicatorCondition): NativeQuickIndicatorCondition {
        return when (condition.kind) {
            KIND_NUMBER -> defaultCondition(
                game = condition.game,
                zoneKey = condition.zoneKey,
                selectedNumber = condition.primaryNumber,
                threshold = condition.threshold,
                matchMode = condition.matchMode,
            )
            KIND_DIGIT_RULE -> digitCondition(
                game = condition.game,
                form = condition.form,
                series = condition.series,
                positions = condition.positions,
                values = condition.values,
                frequencies = condition.frequencies,
                requestedStar = condition.star.takeIf { it > 0 },
            )
            KIND_DIGIT_DROP -> digitDropCondition(
                game = condition.game,
                positions = condition.positions,
                values = condition.values,
                counts = condition.counts,
                lag = condition.lag,
                requestedStar = condition.star,
            )
            KIND_DIGIT_PUSH -> digitPushCondition(
                game = condition.game,
                positions = condition.positions,
                mode = condition.pushMode,
                digit = condition.pushDigit,
                requestedStar = condition.star,
            )
            KIND_DIGIT_PASTE -> digitPasteCondition(
                game = condition.game,
                numbers = condition.pastedNumbers,
                mode = condition.matchMode,
                requestedStar = condition.star,
            ).copy(label = condition.label)
            KIND_OFFICIAL_DROP -> officialDropCondition(
                game = condition.game,
                zoneKey = condition.zoneKey,
                selectedNumbers = condition.selectedNumbers,
                counts = condition.counts,
                matchMode = condition.matchMode,
                lag = condition.lag,
            )
            KIND_LOTTO_SET -> lottoCondition(
                game = condition.game,
                zoneKey = condition.zoneKey,
                selectedNumbers = condition.selectedNumbers,
                threshold = condition.threshold,
                matchMode = condition.matchMode,
                counts = condition.counts,
            ).copy(
                playPick = if (condition.game == "kl8") {
                    condition.playPick.coerceIn(0, 10)
                } else {
                    0
                },
            )
            KIND_KL8_RELATION -> relationCondition(
                core = condition.selectedNumbers,
                observed = condition.observedNumber,
                lag = condition.lag,
            )
            KIND_LOTTO_COMPOUND -> lottoCompoundCondition(
                game = condition.game,
                conditions = condition.lottoConditions,
                playPick = condition.playPick,
            )
            else -> throw IllegalArgumentException("未知快捷指标类型：${condition.kind}")
        }
    }

    /**
     * Batch form of the KIND_DIGIT_RULE scoring in rawOccurrence. It builds the preset and the
     * expanded calculation values once for all rows instead of once per row. Any other kind fails
     * the require with IllegalArgumentException.
     */
    internal fun digitOccurrences(
        rows: List<NativeDrawRow>,
        condition: NativeQuickIndicatorCondition,
    ): IntArray {
        require(condition.kind == KIND_DIGIT_RULE)
        val preset = NativeDigitCondition(
            form = condition.form,
            series = condition.series,
            label = condition.label,
        )
        val values = digitCalculationValues(condition)
        return IntArray(rows.size) { index ->
            rows[index].values.take(condition.star)
                .mapNotNull { it.toIntOrNull()?.takeIf { digit -> digit in 0..9 } }
                .takeIf { it.size == condition.star }
                ?.joinToString("")
                ?.let { digitOccurrence(it, condition, preset, values) }
                ?: 0
        }
    }

    /**
     * An empty value set counts as "every value option" when the form and series require a value,
     * which matches the "no limit" label from digitCondition.
     */
    private fun digitCalculationValues(
        condition: NativeQuickIndicatorCondition,
    ): Set<Int> = if (
        condition.values.isEmpty() &&
        NativeDigitConditionData.requiresValue(condition.form, condition.series)
    ) {
        NativeDigitConditionData.valueOptions(condition.star, condition.form, condition.series).toSet()
    } else {
        condition.values
    }

    /**
     * Scores one digit string against a rule. It returns 0 when the rule does not match and at
     * least 1 when it does, so a match is never hidden by a zero occurrence from
     * NativeDigitConditionData.
     */
    private fun digitOccurrence(
        number: String,
        condition: NativeQuickIndicatorCondition,
        preset: NativeDigitCondition = NativeDigitCondition(
            form = condition.form,
            series = condition.series,
            label = condition.label,
        ),
        calculationValues: Set<Int> = digitCalculationValues(condition),
    ): Int {
        val normalizedNumber: String
        val normalizedPositions: Set<Int>
        // When a number longer than three digits has exactly three chosen positions, the digits at
        // those positions are taken in ascending position order and scored as positions 1..3 of a
        // three-digit number. For example, "83561" with positions {5,1,3} becomes "851".
        if (number.length > 3 && condition.positions.size == 3) {
            normalizedPositions = setOf(1, 2, 3)
            normalizedNumber = condition.positions.sorted()
                .mapNotNull { number.getOrNull(it - 1) }
                .joinToString("")
        } else {
            normalizedNumber = number
            normalizedPositions = condition.positions
        }
        val settings = NativeDigitAdvancedSettings(
            positions = normalizedPositions,
            values = calculationValues,
            frequencies = condition.frequencies,
        )
        if (!NativeDigitConditionData.matches(normalizedNumber, preset, settings)) return 0
        return NativeDigitConditionData.occurrence(normalizedNumber, preset, settings).coerceAtLeast(1)
    }

    /**
     * Computes the probability of each occurrence count under uniformly random digits or draws,
     * and marks each bucket with matches(). Binary kinds return exactly two buckets: 0 for a miss
     * and 1 for a hit.
     */
    private fun calculateProbabilityBuckets(
        condition: NativeQuickIndicatorCondition,
    ): List<NativeQuickProbabilityBucket> {
        if (condition.kind == KIND_DIGIT_PASTE) {
            // The probability is the pasted count divided by 10^star. For example, 25 pasted
            // numbers with star 3 give 0.025.
            val directSpace = powerOfTen(condition.star).toDouble()
            val probability = condition.pastedNumbers.size / directSpace
            return listOf(
                NativeQuickProbabilityBucket(0, 1.0 - probability, false),
                NativeQuickProbabilityBucket(1, probability, true),
            )
        }
        // Instead of scoring all 10^star strings, this groups digits into classes that score alike
        // and enumerates one representative per class. The class multiplicities are multiplied
        // along each path, so the total weight still sums to 10^star.
        if (condition.kind == KIND_DIGIT_RULE) {
            val mapper: ((Int) -> Int)? = when {
                // This mapping splits digits into odd and even. For star 3 with no values, that
                // gives 8 strings, each with weight 5·5·5 = 125, for a total of 1000.
                condition.form == "DS" -> { digit -> digit % 2 }
                // This mapping gives four classes (0..3): digit parity, plus 2 when the digit is 5
                // or more.
                condition.form == "HH" -> { digit -> digit % 2 + if (digit >= 5) 2 else 0 }
                condition.form == "DX" &&
                    (condition.series in setOf("DX_Da", "DX_Xi") ||
                        Regex("""DX_\dD\dX""").matches(condition.series)) -> {
                    digit -> if (digit >= 5) 1 else 0
                }
                else -> null
            }
            // In this branch each digit class has size 1, and only digits 0..star-1 are tried. A
            // prefix is kept only if its digits are exactly 0..max, so every equality pattern
            // among positions appears once for each labeling of its distinct digits.
            val dragon = condition.form == "DX" && condition.values.isEmpty() && mapper == null
            val scopedDigits = if (dragon) 0 until condition.star else 0..9
            val groups = scopedDigits.groupBy { digit ->
                val mapped = mapper?.invoke(digit) ?: digit
                mapped to (digit in condition.values)
            }
            // Keep one representative for each probability class while preserving its multiplicity.
            val representatives = groups.values.map { it.first() to it.size }
            val counts = sortedMapOf<Int, Int>()
            fun visit(index: Int, prefix: CharArray, outcomes: Int) {
                if (index == prefix.size) {
                    val distinct = prefix.toSet().size
                    if (dragon && prefix.max().digitToInt() + 1 != distinct) return
                    // A pattern with k distinct digits appears k! times here. k!·C(10,k) equals
                    // 10·9·…·(10-k+1), the number of real strings with that pattern. For example,
                    // the all-distinct pattern at star 3 appears six times at 120 each, giving 720
                    // = 10·9·8.
                    val adjustedOutcomes = if (dragon) {
                        combination(10, distinct).toInt()
                    } else {
                        outcomes
                    }
                    // Uses the default preset and calculation values, which are rebuilt from the
                    // condition on every leaf.
                    val occurrence = digitOccurrence(prefix.concatToString(), condition)
                    counts[occurrence] = (counts[occurrence] ?: 0) + adjustedOutcomes
                    return
                }
                representatives.forEach { (digit, multiplicity) ->
                    prefix[index] = (digit + '0'.code).toChar()
                    visit(index + 1, prefix, outcomes * multiplicity)
                }
            }
            visit(0, CharArray(condition.star), 1)
            val total = powerOfTen(condition.star).toDouble()
            return counts.map { (count, outcomes) ->
                NativeQuickProbabilityBucket(
                    hitCount = count,
                    exactProbability = outcomes / total,
                    isHit = matches(count, condition),
                )
            }
        }
        // Kinds with a closed-form hit probability skip the enumeration. Digit push is the chance
        // that at least one of n scoped positions equals the digit: 1 − 0.9^n, which is 0.271 for
        // n = 3. The kl8 relation kind returns a fixed constant.
        val exactProbability = when (condition.kind) {
            KIND_DIGIT_DROP -> digitDropProbability(condition)
            KIND_DIGIT_PUSH -> 1.0 - 0.9.pow(digitScope(condition).size)
            KIND_OFFICIAL_DROP -> officialDropProbability(condition)
            KIND_KL8_RELATION -> 0.25
            KIND_LOTTO_COMPOUND -> lottoCompoundProbability(condition)
            else -> null
        }
        exactProbability?.coerceIn(0.0, 1.0)?.let { probability ->
            return listOf(
                NativeQuickProbabilityBucket(0, 1.0 - probability, false),
                NativeQuickProbabilityBucket(1, probability, true),
            )
        }
        // Only KIND_NUMBER and KIND_LOTTO_SET reach this point. Digit games use a binomial over
        // zone.drawCount positions with p = 1/10. For example, three positions and a count of 1
        // give 3·0.1·0.81 = 0.243.
        val zone = zone(condition.game, condition.zoneKey)
        if (condition.game in digitGames) {
            val draws = zone.drawCount
            return (0..draws).map { count ->
                val probability = combination(draws, count) *
                    (1.0 / 10.0).pow(count) *
                    (9.0 / 10.0).pow(draws - count)
                NativeQuickProbabilityBucket(count, probability, matches(count, condition))
            }
        }
        // Official games use a hypergeometric distribution: choose count selected numbers and the
        // rest from unselected ones. For example, with 10 candidates, 3 selected and 2 drawn, P(1)
        // = C(3,1)·C(7,1)/C(10,2) = 21/45.
        val candidates = zone.maximum - zone.minimum + 1
        val selected = condition.selectedNumbers.size
        val unselected = candidates - selected
        val totalCombos = combination(candidates, zone.drawCount)
        // The count cannot exceed the selection or the draw size, and it must be at least the
        // number of draws that unselected numbers cannot fill.
        val start = maxOf(0, zone.drawCount - unselected)
        val end = minOf(selected, zone.drawCount)
        return (start..end).map { count ->
            val probability = if (totalCombos == 0.0) {
                0.0
            } else {
                combination(selected, count) *
                    combination(unselected, zone.drawCount - count) /
                    totalCombos
            }
            NativeQuickProbabilityBucket(count, probability, matches(count, condition))
        }
    }

    /**
     * The first loop builds a distribution of k over the scoped positions: each position raises k
     * with probability (s − k)/10, where s is the number of chosen values, or 10 if none are
     * chosen. With s = 10 and three positions, this gives k = 1: 0.01, k = 2: 0.27 and k = 3:
     * 0.72. Each k then acts as a per-position chance of k/10 in a binomial, and the result sums
     * the requested counts.
     */
    private fun digitDropProbability(condition: NativeQuickIndicatorCondition): Double {
        val positions = digitScope(condition).size
        val selectedValues = condition.values.size.takeIf { it > 0 } ?: 10
        var probabilities = doubleArrayOf(1.0)
        repeat(positions) {
            val next = DoubleArray(probabilities.size + 1)
            probabilities.forEachIndexed { previousIndex, probability ->
                next[previousIndex] += probability * (10 - selectedValues + previousIndex) / 10.0
                next[previousIndex + 1] += probability * (selectedValues - previousIndex) / 10.0
            }
            probabilities = next
        }
        val totalCounts = DoubleArray(positions + 1)
        for (baseDrop in 0..positions) {
            val chance = baseDrop / 10.0
            for (count in 0..positions) {
                totalCounts[count] += probabilities[baseDrop] *
                    combination(positions, count) *
                    chance.pow(count) *
                    (1.0 - chance).pow(positions - count)
            }
        }
        // Requested counts larger than the number of positions contribute 0 instead of throwing.
        return condition.counts.sumOf { count -> totalCounts.getOrElse(count) { 0.0 } }
    }

    /**
     * Sums outcome weights over how many selected numbers appear (missing) and how many of those
     * repeat. An empty selection stands for the whole zone. The match test on each repeat count
     * uses the same "above" and "fixed" rule as evaluateOfficialDrop.
     */
    private fun officialDropProbability(condition: NativeQuickIndicatorCondition): Double {
        val zone = zone(condition.game, condition.zoneKey)
        val candidates = zone.maximum - zone.minimum + 1
        val selected = condition.selectedNumbers.size.takeIf { it > 0 } ?: candidates
        val unselected = candidates - selected
        val totalCombos = combination(candidates, zone.drawCount)
        val inspectedSelected = zone.drawCount
        val start = maxOf(0, inspectedSelected - unselected)
        val end = minOf(selected, inspectedSelected)
        var actualDropProbability = 0.0
        for (missing in start..end) {
            val selectedProbability = combination(selected, missing) *
                combination(unselected, inspectedSelected - missing) / totalCombos
            for (repeated in 0..missing) {
                if (condition.counts.any { count ->
                    if (condition.matchMode == "above" && count > 0) repeated >= count
                    else repeated == count
                }) {
                    actualDropProbability += combination(missing, repeated) *
                        selectedProbability *
                        combination(
                            candidates - missing,
                            inspectedSelected - repeated,
                        ) / totalCombos
                }
            }
        }
        return actualDropProbability
    }

    /**
     * Multiplies the matching and total outcome counts across every zone of the game. A zone with
     * no rules contributes all its combinations to both, so its ratio is 1 and it does not change
     * the result.
     */
    private fun lottoCompoundProbability(condition: NativeQuickIndicatorCondition): Double {
        var matching = 1.0
        var total = 1.0
        NativeOmissionData.zonesForGame(condition.game).forEach { zone ->
            val rules = condition.lottoConditions.filter { it.zoneKey == zone.key }
            val zoneSize = zone.maximum - zone.minimum + 1
            total *= combination(zoneSize, zone.drawCount)
            matching *= matchingZoneOutcomeCount(zone, rules)
        }
        return if (total > 0.0) matching / total else 0.0
    }

    /**
     * Counts the draws of one zone that satisfy every rule at once. Numbers are grouped by their
     * role vector, meaning which rules contain them. A state of (picked, hits per rule) is then
     * carried through the groups, each choice weighted by C(groupSize, chosen). For example, in
     * zone 1..5 drawing 2 with one rule {1,2} and counts {1}, the count is 2·3 = 6 of 10.
     */
    private fun matchingZoneOutcomeCount(
        zone: NativeOmissionZone,
        rules: List<NativeLottoSetRule>,
    ): Double {
        // With no rules every draw qualifies, so this returns the full combination count.
        if (rules.isEmpty()) {
            return combination(zone.maximum - zone.minimum + 1, zone.drawCount)
        }
        val numberRoles = (zone.minimum..zone.maximum)
            .groupingBy { number -> rules.map { rule -> number in rule.numbers } }
            .eachCount()
        // ZoneState is a data class, so states that have the same picked count and the same hit
        // list merge into one key in the map.
        var states = mapOf(
            ZoneState(
                picked = 0,
                hits = MutableList(rules.size) { 0 },
            ) to 1.0,
        )
        numberRoles.forEach { (roles, availableCount) ->
            val next = mutableMapOf<ZoneState, Double>()
            states.forEach { (state, ways) ->
                val maximumChoose = minOf(availableCount, zone.drawCount - state.picked)
                for (chosen in 0..maximumChoose) {
                    val updatedHits = state.hits.mapIndexed { index, hit ->
                        hit + if (roles[index]) chosen else 0
                    }
                    // Prune while enumerating: no future number can reduce a current hit count.
                    if (updatedHits.indices.any { ruleIndex ->
                        updatedHits[ruleIndex] > (rules[ruleIndex].counts.maxOrNull() ?: -1)
                    }) {
                        continue
                    }
                    val updated = ZoneState(state.picked + chosen, updatedHits)
                    next[updated] = (next[updated] ?: 0.0) +
                        combination(availableCount, chosen) * ways
                }
            }
            states = next
        }
        // Only states that have drawn exactly drawCount numbers and whose hit counts are all
        // allowed are counted.
        return states.entries.sumOf { (state, ways) ->
            if (state.picked == zone.drawCount &&
                rules.indices.all { ruleIndex -> state.hits[ruleIndex] in rules[ruleIndex].counts }
            ) {
                ways
            } else {
                0.0
            }
        }
    }

    /**
     * Counts scoped current positions whose digit appeared anywhere among the earlier row's scoped
     * positions and, if values are set, is one of them. For example, earlier 1 2 3 and current 3 3
     * 9 give 2. The value −1 marks rows with no earlier row or an incomplete draw; they score 0.
     */
    private fun evaluateDigitDrop(
        rows: List<NativeDrawRow>,
        condition: NativeQuickIndicatorCondition,
    ): List<NativeQuickRowEvaluation> {
        val positions = digitScope(condition)
        return rows.mapIndexed { index, row ->
            val previous = rows.getOrNull(index - condition.lag)
                ?.values?.take(condition.star)
                ?.mapNotNull { it.toIntOrNull() }
            val current = row.values.take(condition.star).mapNotNull { it.toIntOrNull() }
            // Both rows must have star numeric values. Otherwise, indexing by the scoped positions
            // could go out of range.
            val dropped = previous.takeIf { it?.size == condition.star && current.size == condition.star }
                ?.let { old ->
                    val previousDigits = positions.map { old[it] }.toSet()
                    positions.count { position ->
                        current[position] in previousDigits &&
                            (condition.values.isEmpty() || current[position] in condition.values)
                    }
                }
                ?: -1
            NativeQuickRowEvaluation(
                row = row,
                rawHitCount = if (dropped >= 0 && dropped in condition.counts) 1 else 0,
            )
        }
    }

    /**
     * Counts numbers in the current zone that were also drawn lag rows earlier, limited to the
     * selection when one is set. In "above" mode a positive count hits at that count or more,
     * while a count of 0 always means exactly zero. For example, counts {2} in "above" mode match
     * 3 repeats.
     */
    private fun evaluateOfficialDrop(
        rows: List<NativeDrawRow>,
        condition: NativeQuickIndicatorCondition,
    ): List<NativeQuickRowEvaluation> {
        val zone = zone(condition.game, condition.zoneKey)
        return rows.mapIndexed { index, row ->
            val previous = rows.getOrNull(index - condition.lag)
            val dropped = if (previous == null) {
                -1
            } else {
                val previousValues = rowZoneValues(previous, zone).toSet()
                rowZoneValues(row, zone).count { number ->
                    number in previousValues &&
                        (condition.selectedNumbers.isEmpty() || number in condition.selectedNumbers)
                }
            }
            val matched = dropped >= 0 && condition.counts.any { count ->
                if (condition.matchMode == "above" && count > 0) dropped >= count
                else dropped == count
            }
            NativeQuickRowEvaluation(
                row = row,
                rawHitCount = if (matched) 1 else 0,
            )
        }
    }

    /**
     * Scores each row for a push digit. The oldest row of a window before the row supplies
     * candidate digits, and any candidate seen again in later window rows is removed. The row's
     * occurrence is 1 when the push digit sits at a scoped position in that row.
     */
    private fun evaluateDigitPush(
        rows: List<NativeDrawRow>,
        condition: NativeQuickIndicatorCondition,
    ): List<NativeQuickRowEvaluation> {
        val positions = digitScope(condition)
        val digits = rows.map { row ->
            row.values.take(condition.star).mapNotNull { it.toIntOrNull() }
        }
        // Mode "3" uses the three previous rows once index is 3 or more. Mode "unique7" uses the
        // smallest size from 2 to min(5, index) whose previous rows show exactly seven distinct
        // scoped digits. When neither applies, the result is null and the row is ineligible.
        fun windowSize(index: Int): Int? = when (condition.pushMode) {
            "3" -> if (index >= 3) 3 else null
            "unique7" -> (2..minOf(5, index)).firstOrNull { size ->
                digits.subList(index - size, index)
                    .flatMap { digit -> positions.map { digit.getOrNull(it) } }
                    .filterNotNull()
                    .toSet()
                    .size == 7
            }
            else -> null
        }
        // Rows without a window, or whose own draw is incomplete, are returned ineligible with
        // occurrence 0.
        return rows.mapIndexed { index, row ->
            val promotionWindow = windowSize(index)
                ?.takeIf { digits[index].size == condition.star }
                ?: return@mapIndexed NativeQuickRowEvaluation(row, 0, false)
            val reference = digits.subList(index - promotionWindow, index)
            if (reference.any { it.size != condition.star }) {
                return@mapIndexed NativeQuickRowEvaluation(row, 0, false)
            }
            // Example for mode "3" at index 5: the candidates come from row 2, and digits from
            // rows 3 and 4 remove them.
            val candidates = positions.map { reference.first()[it] }.toSet()
            val removed = reference.drop(1).flatMapTo(mutableSetOf()) { digit ->
                positions.map { digit[it] }
            }
            val pushed = candidates.filterNot(removed::contains).toSortedSet()
            // Runs the same window logic ending at the current row, so a window size computed for
            // index + 1 includes this row. hasDisappearing is true when any candidate from that
            // window's oldest row survives.
            val backwardWindow = windowSize(index + 1)
            val backward = backwardWindow
                ?.let { digits.subList(index + 1 - it, index + 1) }
                ?.takeIf { it.all { digit -> digit.size == condition.star } }
                ?.let { backwardReference ->
                    val backwardRemoved = backwardReference.drop(1).flatMapTo(mutableSetOf()) { digit ->
                        positions.map { digit[it] }
                    }
                    positions.any { backwardReference.first()[it] !in backwardRemoved }
                }
                ?: false
            NativeQuickRowEvaluation(
                row = row,
                rawHitCount = if (positions.any { digits[index][it] == condition.pushDigit }) 1 else 0,
                include = true,
                hasSignal = condition.pushDigit in pushed,
                hasDisappearing = backward,
            )
        }
    }

    /**
     * All rules must hold, and a condition with no rules matches every row. Counts are taken over
     * the row's list, so repeated values count each time.
     */
    private fun compoundMatches(
        row: NativeDrawRow,
        condition: NativeQuickIndicatorCondition,
    ): Boolean {
        if (condition.lottoConditions.isEmpty()) return true
        return condition.lottoConditions.all { rule ->
            val zone = zone(condition.game, rule.zoneKey)
            rowZoneValues(row, zone).count { it in rule.numbers } in rule.counts
        }
    }

    /**
     * Uses the row's per-zone list when one exists; otherwise it takes drawCount values starting
     * at the zone offset. Values that do not parse as numbers are dropped.
     */
    private fun rowZoneValues(row: NativeDrawRow, zone: NativeOmissionZone): List<Int> {
        val values = row.zones[zone.key]
            ?: row.values.drop(zone.offset).take(zone.drawCount)
        return values.mapNotNull { it.toIntOrNull() }
    }

    /**
     * Turns 1-based positions into sorted 0-based indexes. An empty set means every index below
     * star.
     */
    private fun digitScope(condition: NativeQuickIndicatorCondition): List<Int> = condition.positions
        .takeIf { it.isNotEmpty() }
        ?.sorted()
        ?.map { it - 1 }
        ?: (0 until condition.star).toList()

    private fun digitWidth(game: String): Int = if (game == "pl5") 5 else 3

    /**
     * Throws IllegalArgumentException for a zone key the game does not define, which every factory
     * relies on for validation.
     */
    private fun zone(game: String, zoneKey: String): NativeOmissionZone {
        return NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey }
            ?: throw IllegalArgumentException("未知快捷指标分区：$game/$zoneKey")
    }

    /**
     * Every value other than "fixed", including unknown strings, becomes "above".
     */
    private fun normalizeMode(value: String): String = when (value) {
        "fixed" -> "fixed"
        else -> "above"
    }

    /**
     * Pads numbers to two digits for official games. A single number in a digit game or kl8 gets
     * the short form, with the symbol left out for the default "≥1". For example, 7 with threshold
     * 1 above in kl8 gives "胆07", and a fixed threshold of 2 gives "胆07=2".
     */
    private fun numberLabel(
        game: String,
        zone: NativeOmissionZone,
        numbers: Set<Int>,
        threshold: Int,
        matchMode: String,
    ): String {
        val width = if (game in officialGames) 2 else 1
        val formattedNumbers = numbers.sorted().joinToString(" ") { it.toString().padStart(width, '0') }
        val symbol = if (matchMode == "fixed") "=$threshold" else "≥$threshold"
        if (game in digitGames && numbers.size == 1) {
            return "胆$formattedNumbers${if (matchMode == "above" && threshold == 1) "" else symbol}"
        }
        if (game == "kl8" && numbers.size == 1) {
            return "胆$formattedNumbers${if (matchMode == "above" && threshold == 1) "" else symbol}"
        }
        return "${zone.name}[$formattedNumbers]$symbol"
    }

    /**
     * Shortens sets of more than five values to the first four, an ellipsis and the last. For
     * example, 1..7 gives "1,2,3,4…7".
     */
    private fun compact(values: Set<Int>): String {
        val sorted = values.sorted()
        return if (sorted.size <= 5) sorted.joinToString(",") else {
            "${sorted.take(4).joinToString(",")}…${sorted.last()}"
        }
    }

    /**
     * Returns 1 for a negative exponent. The Int result is exact for the star widths used here.
     */
    private fun powerOfTen(exponent: Int): Int {
        var result = 1
        repeat(exponent.coerceAtLeast(0)) { result *= 10 }
        return result
    }

    /**
     * Returns the binomial coefficient as a Double, and 0 when count is outside 0..total. It uses
     * the smaller side and multiplies step by step so every intermediate value is an exact
     * integer. For example, C(10,3) goes 8, then 36, then 120.
     */
    private fun combination(total: Int, count: Int): Double {
        if (count !in 0..total) return 0.0
        val normalized = minOf(count, total - count)
        var result = 1.0
        for (index in 1..normalized) {
            result = result * (total - normalized + index) / index
        }
        return result
    }

    /**
     * Joins every field that affects bucket probabilities or hit flags. Sets are sorted so their
     * order does not matter, while compound rules keep their list order. label and playPick are
     * left out, so conditions that differ only in those fields share a cached result.
     */
    private fun cacheKey(value: NativeQuickIndicatorCondition): String = listOf(
        value.game,
        value.zoneKey,
        value.kind,
        value.selectedNumbers.sorted().joinToString(","),
        value.star,
        value.form,
        value.series,
        value.positions.sorted().joinToString(","),
        value.values.sorted().joinToString(","),
        value.frequencies.sorted().joinToString(","),
        value.threshold,
        value.matchMode,
        value.counts.sorted().joinToString(","),
        value.lag,
        value.pushMode,
        value.pushDigit,
        value.observedNumber,
        value.pastedNumbers.sorted().joinToString(","),
        value.lottoConditions.joinToString(";") { rule ->
            "${rule.zoneKey}:${rule.numbers.sorted().joinToString(",")}:${
                rule.counts.sorted().joinToString(",")
            }"
        },
    ).joinToString("|")

    /**
     * Dynamic-programming state for matchingZoneOutcomeCount: how many numbers have been drawn so
     * far, and the hit count for each rule in rule order.
     */
    private data class ZoneState(val picked: Int, val hits: List<Int>)
}
