/*
 * Holds the period bounds and defaults for the chart views, and the rules that clamp periods and
 * replace old stored defaults. normalizeSettings clamps the periods and passes indicators through
 * NativeChartIndicatorData.normalize. It leaves display untouched.
 */
package com.elvozo.app.nativeapp

object NativeChartSettingsData {
    const val MIN_PERIOD = 10
    const val MAX_PERIOD = 2000
    const val DEFAULT_KLINE = 100
    const val DEFAULT_OMISSION = 50
    const val DEFAULT_MULTI = 50
    const val PERIOD_PRESENTATION_VERSION = 3

    private val LEGACY_DEFAULT_PERIODS = setOf(
        NativeChartPeriods(100, 50, 100),
        NativeChartPeriods(100, 100, 100)
    )
    const val H5_PERIODS_KEY = "elvozo-mobile-three-chart-periods"
    const val H5_INDICATOR_SETTINGS_KEY = "lottery-indicator-settings"

    fun normalizePeriods(input: NativeChartPeriods): NativeChartPeriods = NativeChartPeriods(
        kline = clamp(input.kline),
        omission = clamp(input.omission),
        multi = clamp(input.multi)
    )

    /**
     * Stored versions of 3 or higher return input unchanged. Older versions get
     * NativeChartPeriods() only when the clamped values match a known earlier default for that
     * version. For example, version 2 with (100, 25, 25) is replaced, but version 1 with the same
     * values is kept. Unmatched input is returned unclamped.
     */
    fun migratePresentationDefaults(input: NativeChartPeriods, storedVersion: Int): NativeChartPeriods {
        if (storedVersion >= PERIOD_PRESENTATION_VERSION) return input
        val normalized = normalizePeriods(input)
        val replace = normalized == NativeChartPeriods(160, 160, 160) ||
            (storedVersion == 2 && normalized == NativeChartPeriods(100, 25, 25)) ||
            (storedVersion == 0 && normalized in LEGACY_DEFAULT_PERIODS)
        return if (replace) NativeChartPeriods() else input
    }

    fun normalizeSettings(input: NativeChartSettings): NativeChartSettings = NativeChartSettings(
        periods = normalizePeriods(input.periods),
        display = input.display,
        indicators = NativeChartIndicatorData.normalize(input.indicators)
    )

    /**
     * For example, 5 becomes 10 and 5000 becomes 2000.
     */
    private fun clamp(value: Int): Int = value.coerceIn(MIN_PERIOD, MAX_PERIOD)
}
