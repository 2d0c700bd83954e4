/*
 * Decides whether an activity, given its class name and optional route, must use a fixed dark
 * theme.
 */
package com.elvozo.app.theme

object AppThemePolicy {
    /**
     * The settings activity matches regardless of route; the chart activity needs route "three" or
     * a "kline-" prefix, so a null route never matches it.
     */
    fun fixedDark(activityName: String, route: String?): Boolean =
        activityName.endsWith(".NativeChartSettingsActivity") ||
            (activityName.endsWith(".NativeChartActivity") && (route == "three" || route?.startsWith("kline-") == true))
}
