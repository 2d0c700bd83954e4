/*
 * Supplies shared dimensions, fixed ARGB colors and factory helpers that build styled views for
 * the marketing screens. dp converts density-independent units to pixels, and surface, ripple and
 * button use it for strokes, radii, sizes and padding. ripple wraps a surface shape, button takes
 * its background from ripple, and title builds on text, so a style change flows down that chain.
 * Text and background colors are passed as lambdas to appTextColor and appBackground instead of
 * plain setters.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor

internal object NativeMarketingTheme {
    const val BOTTOM_NAVIGATION_DOCK_HEIGHT_DP = 78
    const val SCROLL_BOTTOM_CLEARANCE_DP = 90
    const val FIELD = 0xFF1C1C1F.toInt()
    const val FIELD_RAISED = 0xFF242428.toInt()
    const val PANEL = 0xFF141416.toInt()
    const val PAGE = 0xFF0B0B0D.toInt()
    const val CHROME = 0xFF2A2A2E.toInt()
    const val WASH = 0xFF34232B.toInt()
    const val SCRIM = 0xB3000000.toInt()
    const val BORDER = 0xFF35353A.toInt()
    const val TEXT = 0xFFF5F5F5.toInt()
    const val MUTED = 0xFFA7A7AE.toInt()
    const val ACCENT = 0xFFFF9AB8.toInt()
    const val ACCENT_INK = 0xFF17151D.toInt()
    const val PRIMARY = 0xFFF1F0F4.toInt()
    const val DANGER = 0xFFFFB4AB.toInt()

    /**
     * The result is truncated toward zero: at density 1.5 a value of 3 gives 4 and 1 gives 1, and
     * below density 1 a value of 1 can become 0.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun surface(
        context: Context,
        fill: Int = PANEL,
        stroke: Int = BORDER,
        radius: Int = 8,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        // Passing Color.TRANSPARENT skips the border; coerceAtLeast keeps the stroke at least one
        // pixel wide when dp rounds 1 down to 0.
        if (stroke != Color.TRANSPARENT) setStroke(dp(context, 1).coerceAtLeast(1), stroke)
        cornerRadius = dp(context, radius).toFloat()
    }

    /**
     * With a null mask, the ripple is masked by its content, so it stays inside the rounded
     * surface.
     */
    fun ripple(
        context: Context,
        fill: Int = FIELD,
        stroke: Int = BORDER,
        radius: Int = 8,
    ): RippleDrawable = RippleDrawable(
        ColorStateList.valueOf(0x33E36A6F),
        surface(context, fill, stroke, radius),
        null,
    )

    fun text(
        context: Context,
        value: String,
        size: Float = 15f,
        muted: Boolean = false,
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        appTextColor { if (muted) MUTED else TEXT }
        includeFontPadding = false
        setLineSpacing(0f, 1.08f)
    }

    fun title(context: Context, value: String, size: Float = 22f): TextView = text(context, value, size).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    fun button(
        context: Context,
        label: String,
        primary: Boolean,
        action: () -> Unit,
    ): Button = Button(context).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Android's View and TextView keep separate minimum heights and the view applies both, so
        // both are set to 48dp.
        minHeight = dp(context, 48)
        minimumHeight = dp(context, 48)
        // Clearing both minimum widths lets short labels keep only their 18dp side padding and
        // drop Button's default minimum width.
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(context, 18), dp(context, 8), dp(context, 18), dp(context, 8))
        appTextColor { if (primary) ACCENT_INK else TEXT }
        // A primary button uses PRIMARY for both fill and stroke, so no outline shows; a secondary
        // button gets a FIELD fill with a BORDER outline.
        appBackground {
            ripple(
                context,
                if (primary) PRIMARY else FIELD,
                if (primary) PRIMARY else BORDER,
                8,
            )
        }
        // A null stateListAnimator removes the default raise-on-press elevation animation from the
        // button.
        stateListAnimator = null
        setOnClickListener { action() }
    }
}
