/*
 * Converts between named presets and indicator settings. apply normalizes the input, then enables
 * MA and EMA lines picked by preferred periods and switches BOLL per preset. detect sorts
 * normalized settings by their enabled counts, and spots COMPACT by reapplying it and comparing
 * enabled flags.
 */
package com.elvozo.app.nativeapp

internal object NativeChartIndicatorPresetData {
    fun apply(
        input: NativeChartIndicatorSettings,
        preset: NativeChartIndicatorPreset,
    ): NativeChartIndicatorSettings {
        val settings = NativeChartIndicatorData.normalize(input)
        // CUSTOM returns the normalized settings unchanged.
        if (preset == NativeChartIndicatorPreset.CUSTOM) return settings

        // Example: MA periods 5, 10, 20, 60 enable indexes 1 and 2; with neither 10 nor 20
        // present, the first two lines are enabled instead.
        val maIndexes = when (preset) {
            NativeChartIndicatorPreset.COMPACT,
            NativeChartIndicatorPreset.MA -> preferredIndices(settings.ma, setOf(10, 20), 2)
            else -> emptySet()
        }
        val emaIndexes = when (preset) {
            NativeChartIndicatorPreset.COMPACT -> preferredIndices(settings.ema, setOf(40), 1)
            NativeChartIndicatorPreset.EMA -> preferredIndices(settings.ema, setOf(20, 40), 2)
            else -> emptySet()
        }
        // Every line not chosen is switched off, and BOLL is on only for the BOLL preset.
        return settings.copy(
            ma = settings.ma.mapIndexed { index, line -> line.copy(enabled = index in maIndexes) },
            ema = settings.ema.mapIndexed { index, line -> line.copy(enabled = index in emaIndexes) },
            boll = settings.boll.copy(enabled = preset == NativeChartIndicatorPreset.BOLL),
        )
    }

    fun detect(input: NativeChartIndicatorSettings): NativeChartIndicatorPreset {
        val settings = NativeChartIndicatorData.normalize(input)
        val maCount = settings.ma.count { it.enabled }
        val emaCount = settings.ema.count { it.enabled }
        val bollEnabled = settings.boll.enabled
        if (maCount == 0 && emaCount == 0 && !bollEnabled) return NativeChartIndicatorPreset.BARE
        // COMPACT is checked before the count rules, because its mix of MA and EMA lines would
        // otherwise land in CUSTOM.
        if (sameEnabledShape(
                settings,
                apply(settings, NativeChartIndicatorPreset.COMPACT),
            )
        ) {
            return NativeChartIndicatorPreset.COMPACT
        }
        return when {
            maCount > 0 && emaCount == 0 && !bollEnabled -> NativeChartIndicatorPreset.MA
            maCount == 0 && emaCount > 0 && !bollEnabled -> NativeChartIndicatorPreset.EMA
            maCount == 0 && emaCount == 0 && bollEnabled -> NativeChartIndicatorPreset.BOLL
            else -> NativeChartIndicatorPreset.CUSTOM
        }
    }

    /**
     * Falls back to the first fallbackCount indexes when no period matches, so shorter lists yield
     * fewer indexes.
     */
    private fun preferredIndices(
        lines: List<NativeTechnicalLine>,
        periods: Set<Int>,
        fallbackCount: Int,
    ): Set<Int> {
        val matches = lines.indices.filter { lines[it].period in periods }
        return (matches.takeIf { it.isNotEmpty() } ?: lines.indices.take(fallbackCount)).toSet()
    }

    /**
     * Compares enabled flags position by position, so lists of different length never match.
     */
    private fun sameEnabledShape(
        left: NativeChartIndicatorSettings,
        right: NativeChartIndicatorSettings,
    ): Boolean =
        left.ma.map { it.enabled } == right.ma.map { it.enabled } &&
            left.ema.map { it.enabled } == right.ema.map { it.enabled } &&
            left.boll.enabled == right.boll.enabled
}
