/*
 * Gives profile views dp sizing via ChatUi, theme colors from AppColors, and rounded
 * GradientDrawable backgrounds.
 */
package com.elvozo.app.chat.ui

import android.graphics.drawable.GradientDrawable

import com.elvozo.app.theme.AppColors

object ProfileStyle {
    fun dp(value: Int): Int = ChatUi.dp(value)

    /**
     * These getters reread AppColors on each access, so a theme change is picked up.
     */
    val green: Int get() = AppColors.accent
    val ink: Int get() = AppColors.text
    val muted: Int get() = AppColors.muted
    val background: Int get() = AppColors.page

    fun shape(color: Int, radius: Int = 14, border: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            border?.let { setStroke(dp(1), it) }
        }
    }
}
