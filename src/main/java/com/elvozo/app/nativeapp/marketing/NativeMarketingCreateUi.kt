/*
 * Builds the styled text views, inputs and buttons for the create screen. Colors are taken from
 * NativeProfessionalMarketingStyle.colors, and sizes are converted through dp(). actionButton is
 * the shared base for segment, tool and primary buttons. selectSegment later replaces a segment's
 * colors and background to mark whether it is chosen.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.appTextColor

internal class NativeMarketingCreateUi(private val context: Context) {
    /**
     * Read on every access, so each widget built takes the palette current at that moment.
     */
    val colors: AppPalette
        get() = NativeProfessionalMarketingStyle.colors

    /**
     * Scales by display density and truncates toward zero. For example, 12 at density 2.75 is
     * 33.0, giving 33, and 1 at density 0.75 gives 0.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun surface(fill: Int, stroke: Int, radius: Int, strokeWidth: Int = 1) =
        GradientDrawable().apply {
            setColor(fill)
            // Clamped to one pixel so the border never vanishes when a low density truncates the
            // stroke to 0.
            setStroke(dp(strokeWidth).coerceAtLeast(1), stroke)
            cornerRadius = dp(radius).toFloat()
        }

    fun heading(value: String, size: Float): TextView = TextView(context).apply {
        text = value
        textSize = size
        appTextColor { colors.text }
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        includeFontPadding = false
        setLineSpacing(0f, 1.12f)
    }

    fun body(value: String, muted: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        setTextColor(if (muted) colors.muted else colors.text)
        includeFontPadding = false
        setLineSpacing(0f, 1.3f)
    }

    fun caption(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(colors.muted)
        includeFontPadding = false
        setLineSpacing(0f, 1.22f)
    }

    fun fieldLabel(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        setTextColor(colors.text)
        includeFontPadding = false
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    fun input(hintValue: String, singleLine: Boolean): EditText = EditText(context).apply {
        hint = hintValue
        textSize = 16f
        setTextColor(colors.text)
        setHintTextColor(colors.muted)
        isSingleLine = singleLine
        // Inputs share the 8dp rounded field surface used by non-primary buttons.
        background = surface(colors.field, colors.border, 8)
        minimumHeight = dp(44)
        setPadding(dp(12), dp(9), dp(12), dp(9))
    }

    /**
     * Starts as an unselected plain action button until selectSegment restyles it.
     */
    fun segmentButton(value: String, icon: String?, click: () -> Unit): Button = actionButton(value, false, icon, click)
    fun toolButton(value: String, icon: String?, click: () -> Unit): Button = actionButton(value, false, icon, click).apply {
        minHeight = dp(40)
        minimumHeight = dp(40)
    }
    fun primaryButton(value: String, click: () -> Unit): Button = actionButton(value, true, null, click)

    /**
     * The primary flag picks 16sp text, onPrimary text and icon color, and a primary fill and
     * stroke. Otherwise the button gets 14sp text in the text color, the field fill and the border
     * stroke.
     */
    private fun actionButton(value: String, primary: Boolean, icon: String?, click: () -> Unit): Button {
        val button = Button(context)
        button.text = value
        button.textSize = if (primary) 16f else 14f
        button.isAllCaps = false
        // Removing the state list animator drops the default press elevation animation.
        button.stateListAnimator = null
        // Zero minimum width lets short labels shrink to their padding.
        button.minWidth = 0
        button.minimumWidth = 0
        // Long labels wrap onto at most two lines.
        button.minHeight = dp(40)
        // TextView's minHeight and View's minimumHeight are separate limits, so both are set.
        button.minimumHeight = dp(40)
        button.isSingleLine = false
        button.maxLines = 2
        button.setPadding(dp(13), dp(7), dp(13), dp(7))
        button.setTextColor(if (primary) colors.onPrimary else colors.text)
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        if (icon != null) {
            // The icon sits at the start edge, so it follows the layout direction, and it is
            // tinted to match the label at 20dp.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeMarketingIcon(icon, if (primary) colors.onPrimary else colors.text, dp(20)),
                null,
                null,
                null
            )
            button.compoundDrawablePadding = dp(7)
        }
        // With a null mask, the wash-colored ripple is clipped to the rounded surface beneath it.
        button.background = RippleDrawable(
            ColorStateList.valueOf(colors.wash),
            surface(if (primary) colors.primary else colors.field, if (primary) colors.primary else colors.border, 8),
            null
        )
        button.setOnClickListener { click() }
        return button
    }

    /**
     * Selected segments get accent text, a wash fill and an accent stroke at radius 10. Unselected
     * ones get transparent fill and stroke, so only the label shows. This replaces the background
     * set by actionButton.
     */
    fun selectSegment(button: Button, selected: Boolean) {
        button.isSelected = selected
        button.setTextColor(if (selected) colors.accent else colors.text)
        button.background = RippleDrawable(
            ColorStateList.valueOf(colors.wash),
            surface(if (selected) colors.wash else Color.TRANSPARENT, if (selected) colors.accent else Color.TRANSPARENT, 10),
            null
        )
    }
}
