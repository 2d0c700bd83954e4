/*
 * Gives theme colors shorter style names, adds fixed size constants, and builds solid
 * rounded-rectangle backgrounds with a helper.
 */
package com.elvozo.app.shell

import android.graphics.drawable.GradientDrawable

import com.elvozo.app.theme.AppColors

object NativeStyle {
    /**
     * Each getter re-reads AppColors, so the value follows the current theme rather than the one
     * at first access.
     */
    val INK get() = AppColors.text
    val MUTED get() = AppColors.muted
    val PRIMARY get() = AppColors.primary
    val SOFT get() = AppColors.wash
    val BACKGROUND get() = AppColors.page
    const val CARD_RADIUS = 17
    const val TILE_HEIGHT = 88

    /**
     * Builds a new drawable per call; the default color is the panel color at call time.
     */
    fun rounded(radius: Float, color: Int = AppColors.panel): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }
}
