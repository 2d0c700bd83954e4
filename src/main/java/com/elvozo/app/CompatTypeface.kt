/*
 * Builds a typeface from a numeric weight and an italic flag, falling back to the four legacy
 * styles below API 28.
 */
package com.elvozo.app

import android.graphics.Typeface
import android.os.Build

object CompatTypeface {
    fun create(base: Typeface?, weight: Int, italic: Boolean): Typeface {
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, weight, italic)
        }
        // Weights of 600 and above count as bold, so weight 500 italic gives ITALIC and weight 700
        // non-italic gives BOLD.
        val style = if (weight >= 600 && italic) {
            Typeface.BOLD_ITALIC
        } else if (weight >= 600) {
            Typeface.BOLD
        } else if (italic) {
            Typeface.ITALIC
        } else {
            Typeface.NORMAL
        }
        return Typeface.create(base, style)
    }
}
