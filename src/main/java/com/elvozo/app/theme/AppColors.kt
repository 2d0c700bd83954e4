/*
 * Forwards every color read to AppTheme.current, so each read reflects whichever theme is current
 * at that moment. Callers such as NativeStyle read through these getters instead of keeping
 * palette values.
 */
package com.elvozo.app.theme

object AppColors {
    /**
     * A getter, not a stored val: a stored val would capture the page color once, when the object
     * first loads, and miss later theme switches.
     */
    val page get() = AppTheme.current.page
    val panel get() = AppTheme.current.panel
    val field get() = AppTheme.current.field
    val text get() = AppTheme.current.text
    val muted get() = AppTheme.current.muted
    val border get() = AppTheme.current.border
    val accent get() = AppTheme.current.accent
    val primary get() = AppTheme.current.primary
    val onPrimary get() = AppTheme.current.onPrimary
    val wash get() = AppTheme.current.wash
    val danger get() = AppTheme.current.danger
    val dangerWash get() = AppTheme.current.dangerWash
    val blue get() = AppTheme.current.blue
    val blueWash get() = AppTheme.current.blueWash
    val chartHeader get() = AppTheme.current.chartHeader
    val disabled get() = AppTheme.current.disabled
    val warning get() = AppTheme.current.warning
    val warningWash get() = AppTheme.current.warningWash
    val purple get() = AppTheme.current.purple
    val purpleWash get() = AppTheme.current.purpleWash
}
