/*
 * Exposes theme colours as getters that read AppTheme.current on every access, so values follow
 * theme switches, and builds rounded background drawables from them.
 */
package com.elvozo.app.nativeapp

import android.graphics.drawable.GradientDrawable
import com.elvozo.app.theme.AppTheme

/** Marketing studio palette: tracks the global theme. */
internal object MarketingStudioColors {
    val background get() = AppTheme.current.page
    val panel get() = AppTheme.current.panel
    val field get() = AppTheme.current.field
    val text get() = AppTheme.current.text
    val muted get() = AppTheme.current.muted
    val line get() = AppTheme.current.border
    val green get() = AppTheme.current.accent
    /**
     * Text on the accent colour uses the page colour in dark mode and onPrimary otherwise.
     */
    val greenInk get() = if (AppTheme.current.mode.isDark) AppTheme.current.page else AppTheme.current.onPrimary
    val danger get() = AppTheme.current.danger

    fun surface(
        color: Int = panel,
        radius: Float = 16f,
        stroke: Int? = null,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = radius
        // The border is one pixel wide and is drawn only when a stroke colour is given.
        stroke?.let { setStroke(1, it) }
    }
}
