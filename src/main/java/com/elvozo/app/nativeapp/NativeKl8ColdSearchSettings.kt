/*
 * Cold-search tuning values with defaults, where normalized() turns arbitrary input into a bounded
 * copy with ordered min/max pairs.
 */
package com.elvozo.app.nativeapp

data class NativeKl8ColdSearchSettings(
    val historyWindow: Int = 300,
    val historyMinimum: Int = 5,
    val historyMaximum: Int = 10,
    val recentWindow: Int = 20,
    val recentMinimum: Int = 1,
    val recentMaximum: Int = 2,
    val resultLimit: Int = 11,
    val chartThreshold: Int = 6
) {
    fun normalized(): NativeKl8ColdSearchSettings {
        // Each bound is clamped before sorting, so swapped input such as minimum 10, maximum 5
        // becomes 5..10 rather than an empty range.
        val historyRange = listOf(
            historyMinimum.coerceIn(0, 2000),
            historyMaximum.coerceIn(0, 2000)
        ).sorted()
        val recentRange = listOf(
            recentMinimum.coerceIn(0, 600),
            recentMaximum.coerceIn(0, 600)
        ).sorted()

        // Windows clamp to at least 1 while ranges allow 0; for example, historyWindow 0 becomes 1
        // and resultLimit 200 becomes 80.
        return copy(
            historyWindow = historyWindow.coerceIn(1, 2000),
            historyMinimum = historyRange[0],
            historyMaximum = historyRange[1],
            recentWindow = recentWindow.coerceIn(1, 600),
            recentMinimum = recentRange[0],
            recentMaximum = recentRange[1],
            resultLimit = resultLimit.coerceIn(1, 80),
            chartThreshold = chartThreshold.coerceIn(1, 20)
        )
    }
}
