/*
 * Holds the limits, palette and default sets for the moving-average, EMA and Bollinger settings,
 * and cleans stored settings into a valid form. normalize() clamps periods, drops duplicate
 * periods, checks colours and caps each list at six lines. Migration and addLine both go through
 * normalize() or normalizeLines(), so anything they return already obeys those rules.
 */
package com.elvozo.app.nativeapp

import java.util.Locale

object NativeChartIndicatorData {
    const val MIN_PERIOD = 2
    const val MAX_PERIOD = 200
    const val MAX_LINES = 6

    /**
     * Settings stored at this version or later are never migrated to the defaults.
     */
    const val PRESENTATION_VERSION = 3
    /**
     * Positions in this palette give fallback colours for new lines and for lines whose colour is
     * invalid.
     */
    val PALETTE = listOf("#c084fc", "#22d3ee", "#ff5f9e", "#3b82f6", "#1da076", "#f5a623")

    val DEFAULT_MA = listOf(
        NativeTechnicalLine(true, 10, "#c084fc"),
        NativeTechnicalLine(true, 20, "#22d3ee"),
        NativeTechnicalLine(false, 40, "#f97316"),
        NativeTechnicalLine(false, 100, "#34d399")
    )
    val DEFAULT_EMA = listOf(
        NativeTechnicalLine(false, 20, "#ff5f9e"),
        NativeTechnicalLine(true, 40, "#f0bd4f"),
        NativeTechnicalLine(false, 100, "#f472b6"),
        NativeTechnicalLine(false, 200, "#a78bfa")
    )
    val DEFAULT_BOLL = NativeBollSettings(false, 20, "#36c66a")
    // Older default sets; users still on one of these migrate to the current defaults.
    private val LEGACY_DESKTOP_DEFAULTS = NativeChartIndicatorSettings(
        ma = DEFAULT_MA,
        ema = listOf(
            NativeTechnicalLine(true, 20, "#ff5f9e"),
            NativeTechnicalLine(true, 40, "#3b82f6"),
            NativeTechnicalLine(false, 100, "#f472b6"),
            NativeTechnicalLine(false, 200, "#a78bfa")
        ),
        boll = NativeBollSettings(true, 20, "#36c66a")
    )
    private val LEGACY_TWO_LINE_DEFAULTS = NativeChartIndicatorSettings(
        ma = DEFAULT_MA.take(2),
        ema = listOf(
            NativeTechnicalLine(true, 20, "#ff5f9e"),
            NativeTechnicalLine(true, 40, "#3b82f6")
        ),
        boll = NativeBollSettings(true, 20, "#36c66a")
    )
    // Compact presentation: MA 10/20, one EMA, BOLL hidden.
    private val TEMPORARY_COMPACT_DEFAULTS = NativeChartIndicatorSettings(
        ma = DEFAULT_MA.take(2),
        ema = listOf(NativeTechnicalLine(true, 40, "#f0bd4f")),
        boll = NativeBollSettings(false, 20, "#36c66a")
    )

    /**
     * Replaces settings stored before [PRESENTATION_VERSION] with the current
     * defaults when they still equal one of the older default sets; anything
     * else is returned unchanged.
     */
    fun migratePresentationDefaults(
        input: NativeChartIndicatorSettings,
        storedVersion: Int
    ): NativeChartIndicatorSettings {
        if (storedVersion >= PRESENTATION_VERSION) return input
        // Both sides are normalized before the comparison, so stored sets that differ only in
        // colour case or in out-of-range periods still count as an old default.
        val matchesOldDefault = normalize(input) == normalize(TEMPORARY_COMPACT_DEFAULTS) ||
            normalize(input) == normalize(LEGACY_TWO_LINE_DEFAULTS) ||
            normalize(input) == normalize(LEGACY_DESKTOP_DEFAULTS)
        return if (matchesOldDefault) NativeChartIndicatorSettings() else input
    }

    /**
     * A null input is treated as the default settings and then normalized.
     */
    fun normalize(input: NativeChartIndicatorSettings?): NativeChartIndicatorSettings {
        val source = input ?: NativeChartIndicatorSettings()
        return NativeChartIndicatorSettings(
            ma = normalizeLines(source.ma, DEFAULT_MA),
            ema = normalizeLines(source.ema, DEFAULT_EMA),
            boll = NativeBollSettings(
                enabled = source.boll.enabled,
                period = normalizePeriod(source.boll.period),
                color = normalizeColor(source.boll.color, DEFAULT_BOLL.color)
            )
        )
    }

    /**
     * An empty fallback is passed, so an empty list stays empty here instead of being replaced by
     * defaults.
     */
    fun addLine(lines: List<NativeTechnicalLine>, fallbackColorIndex: Int): List<NativeTechnicalLine> {
        val normalized = normalizeLines(lines, emptyList())
        // When the list already has MAX_LINES lines, it is returned as normalized and nothing is
        // added.
        if (normalized.size >= MAX_LINES) return normalized
        val used = normalized.map { it.period }.toSet()
        // The first unused multiple of 10 is preferred. For example, with periods {10, 20} in use,
        // the new line gets 30. If every multiple of 10 is taken, the first free period from 2 up
        // is used.
        val period = (10..MAX_PERIOD step 10).firstOrNull { it !in used }
            ?: (2..MAX_PERIOD).firstOrNull { it !in used } ?: MIN_PERIOD
        // mod keeps the colour index in range even for a negative index.
        return normalized + NativeTechnicalLine(true, period, PALETTE[fallbackColorIndex.mod(PALETTE.size)])
    }

    /**
     * The list is cut to MAX_LINES before clamping. Duplicates are then checked on the clamped
     * period, so 250 and 300 both become 200 and the second line is dropped.
     */
    private fun normalizeLines(input: List<NativeTechnicalLine>, fallback: List<NativeTechnicalLine>): List<NativeTechnicalLine> {
        val source = input.take(MAX_LINES)
        val used = mutableSetOf<Int>()
        val deduped = source.mapIndexedNotNull { index, line ->
            val period = normalizePeriod(line.period)
            if (!used.add(period)) null
            else NativeTechnicalLine(line.enabled, period, normalizeColor(line.color, fallback.getOrNull(index)?.color ?: PALETTE[index % PALETTE.size]))
        }
        // Defaults are used only when the input list was empty. A non-empty source always keeps
        // its first line, so deduped cannot be empty.
        return if (deduped.isEmpty() && source.isEmpty()) fallback.take(MAX_LINES).mapIndexed { index, line ->
            NativeTechnicalLine(line.enabled, normalizePeriod(line.period), normalizeColor(line.color, PALETTE[index % PALETTE.size]))
        } else deduped
    }

    private fun normalizePeriod(value: Int) = value.coerceIn(MIN_PERIOD, MAX_PERIOD)
    /**
     * Only six-digit hex colours that start with # are accepted, and they are lowercased so equal
     * colours compare equal.
     */
    private fun normalizeColor(value: String, fallback: String) =
        if (Regex("^#[0-9a-fA-F]{6}$").matches(value)) value.lowercase(Locale.ROOT) else fallback
}
