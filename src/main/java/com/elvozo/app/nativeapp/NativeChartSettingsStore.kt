/*
 * Persists chart settings in a SharedPreferences file named PREFS plus scopeKey, so each scope
 * keeps its own values. load reads the periods and indicator lines and runs both version
 * migrations. When either stored version is old, it writes the migrated values back once, then
 * returns normalized settings. save normalizes the settings and writes everything with the current
 * versions. reset empties the file, so load falls back to defaults.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.SharedPreferences

class NativeChartSettingsStore(context: Context, scopeKey: String = "") {
    /**
     * Uses the application context, so the store does not keep the passed Context itself.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS + scopeKey, Context.MODE_PRIVATE)

    fun load(): NativeChartSettings {
        val loadedPeriods = NativeChartPeriods(
            kline = prefs.getInt(KEY_KLINE, NativeChartSettingsData.DEFAULT_KLINE),
            omission = prefs.getInt(KEY_OMISSION, NativeChartSettingsData.DEFAULT_OMISSION),
            multi = prefs.getInt(KEY_MULTI, NativeChartSettingsData.DEFAULT_MULTI)
        )
        // A missing key reads as 0, the oldest version, so new or unversioned stores always go
        // through migration.
        val storedPeriodVersion = prefs.getInt(KEY_PERIOD_PRESENTATION_VERSION, 0)
        val periods = NativeChartSettingsData.migratePresentationDefaults(loadedPeriods, storedPeriodVersion)
        val loadedIndicators = NativeChartIndicatorSettings(
            ma = readLines("ma"),
            ema = readLines("ema"),
            boll = NativeBollSettings(
                enabled = prefs.getBoolean(KEY_BOLL_ENABLED, NativeChartIndicatorData.DEFAULT_BOLL.enabled),
                period = prefs.getInt(KEY_BOLL_PERIOD, NativeChartIndicatorData.DEFAULT_BOLL.period),
                color = prefs.getString(KEY_BOLL_COLOR, NativeChartIndicatorData.DEFAULT_BOLL.color).orEmpty()
            )
        )
        val storedVersion = prefs.getInt(KEY_PRESENTATION_VERSION, 0)
        val indicators = NativeChartIndicatorData.migratePresentationDefaults(loadedIndicators, storedVersion)
        // This block runs only while a version is behind. After this write both versions are
        // current, so later loads skip it. Only the values that migration actually changed are
        // rewritten.
        if (storedVersion < 3 || storedPeriodVersion < NativeChartSettingsData.PERIOD_PRESENTATION_VERSION) {
            prefs.edit().apply {
                putInt(KEY_PRESENTATION_VERSION, 3)
                putInt(KEY_PERIOD_PRESENTATION_VERSION, NativeChartSettingsData.PERIOD_PRESENTATION_VERSION)
                if (indicators != loadedIndicators) {
                    writeLines("ma", indicators.ma)
                    writeLines("ema", indicators.ema)
                    putBoolean(KEY_BOLL_ENABLED, indicators.boll.enabled)
                    putInt(KEY_BOLL_PERIOD, indicators.boll.period)
                    putString(KEY_BOLL_COLOR, indicators.boll.color)
                }
                if (periods != loadedPeriods) {
                    putInt(KEY_KLINE, periods.kline)
                    putInt(KEY_OMISSION, periods.omission)
                    putInt(KEY_MULTI, periods.multi)
                }
            }.apply()
        }
        // Normalizing here clamps periods that migration left alone. The clamped values are
        // returned but not written back until save.
        return NativeChartSettingsData.normalizeSettings(NativeChartSettings(
            periods = periods,
            display = NativeChartDisplaySettings(
                showOmission = prefs.getBoolean(KEY_SHOW_OMISSION, true),
                showLayer = prefs.getBoolean(KEY_SHOW_LAYER, false),
                showDrawNumbers = prefs.getBoolean(KEY_SHOW_DRAW, true),
                showTrend = prefs.getBoolean(KEY_SHOW_TREND, true)
            ),
            indicators = indicators
        ))
    }

    /**
     * Returns the normalized copy, so callers can show exactly what was stored.
     */
    fun save(settings: NativeChartSettings): NativeChartSettings {
        val normalized = NativeChartSettingsData.normalizeSettings(settings)
        prefs.edit().apply {
            putInt(KEY_KLINE, normalized.periods.kline)
            putInt(KEY_OMISSION, normalized.periods.omission)
            putInt(KEY_MULTI, normalized.periods.multi)
            putInt(KEY_PERIOD_PRESENTATION_VERSION, NativeChartSettingsData.PERIOD_PRESENTATION_VERSION)
            putInt(KEY_PRESENTATION_VERSION, 3)
            putBoolean(KEY_SHOW_OMISSION, normalized.display.showOmission)
            putBoolean(KEY_SHOW_LAYER, normalized.display.showLayer)
            putBoolean(KEY_SHOW_DRAW, normalized.display.showDrawNumbers)
            putBoolean(KEY_SHOW_TREND, normalized.display.showTrend)
            writeLines("ma", normalized.indicators.ma)
            writeLines("ema", normalized.indicators.ema)
            putBoolean(KEY_BOLL_ENABLED, normalized.indicators.boll.enabled)
            putInt(KEY_BOLL_PERIOD, normalized.indicators.boll.period)
            putString(KEY_BOLL_COLOR, normalized.indicators.boll.color)
        }.apply()
        return normalized
    }

    fun reset(): NativeChartSettings {
        // apply writes to disk later, but the in-memory values clear at once. So load below sees
        // only defaults and, via migration, writes the current versions back.
        prefs.edit().clear().apply()
        return load()
    }

    private fun readLines(key: String): List<NativeTechnicalLine> {
        // A count of -1 means the list was never written: ma and ema fall back to their defaults,
        // other keys to an empty list. A stored count of 0 gives an empty list, not defaults.
        val count = prefs.getInt("${key}_count", -1)
        if (count < 0) return when (key) {
            "ma" -> NativeChartIndicatorData.DEFAULT_MA
            "ema" -> NativeChartIndicatorData.DEFAULT_EMA
            else -> emptyList()
        }
        return buildList {
            // At most six lines are read. A missing entry defaults to enabled, period 2 and an
            // empty color.
            repeat(count.coerceAtMost(6)) { index ->
                add(NativeTechnicalLine(
                    enabled = prefs.getBoolean("${key}_${index}_enabled", true),
                    period = prefs.getInt("${key}_${index}_period", 2),
                    color = prefs.getString("${key}_${index}_color", "").orEmpty()
                ))
            }
        }
    }

    /**
     * As an Editor extension, these writes join the caller's edit and are committed by its apply.
     */
    private fun SharedPreferences.Editor.writeLines(key: String, lines: List<NativeTechnicalLine>) {
        // Entries left from a longer earlier list stay in the file but are ignored, because
        // readLines stops at count.
        putInt("${key}_count", lines.size.coerceAtMost(6))
        lines.take(6).forEachIndexed { index, line ->
            putBoolean("${key}_${index}_enabled", line.enabled)
            putInt("${key}_${index}_period", line.period)
            putString("${key}_${index}_color", line.color)
        }
    }

    companion object {
        private const val PREFS = "elvozo_native_chart_settings_v1"
        private const val KEY_KLINE = "kline_periods"
        private const val KEY_OMISSION = "omission_periods"
        private const val KEY_MULTI = "multi_periods"
        private const val KEY_PERIOD_PRESENTATION_VERSION = "period_presentation_version"
        private const val KEY_PRESENTATION_VERSION = "indicator_presentation_version"
        private const val KEY_SHOW_OMISSION = "show_omission"
        private const val KEY_SHOW_LAYER = "show_layer"
        private const val KEY_SHOW_DRAW = "show_draw_numbers"
        private const val KEY_SHOW_TREND = "show_trend"
        private const val KEY_BOLL_ENABLED = "boll_enabled"
        private const val KEY_BOLL_PERIOD = "boll_period"
        private const val KEY_BOLL_COLOR = "boll_color"
    }
}
