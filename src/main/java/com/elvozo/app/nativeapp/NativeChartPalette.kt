/*
 * Supplies chart colors from an app palette, either a fixed dark or light one or whichever
 * AppTheme.current returns.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.AppTheme

/** 图表配色；fixedDark 为空时跟随当前主题。 */
class NativeChartPalette(private val fixedDark: Boolean? = null) {
    /**
     * Re-evaluated on every read, so with a null fixedDark every color follows theme changes
     * without a new instance.
     */
    private val colors: AppPalette
        get() = when (fixedDark) {
            null -> AppTheme.current
            true -> AppTheme.dark
            false -> AppTheme.light
        }

    val dark get() = colors.mode.isDark
    val background get() = colors.page
    val panel get() = colors.panel
    val text get() = colors.text
    val secondary get() = colors.muted
    val border get() = colors.border
    val accent get() = colors.accent
    val wash get() = colors.wash
    val danger get() = colors.danger
}
