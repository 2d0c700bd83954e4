/*
 * Shared factory helpers that build the controls for the native marketing pages. A dp converter
 * feeds every size, surface builds the rounded, stroked background, and the text, button, status
 * and press helpers each return a configured control. Colours come from a palette getter that is
 * read again on every call, so each control uses the palette in place at the moment it is built.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.appTextColor

/** 专业营销原生页面共用的布局、颜色与控件原语。 */
object NativeMarketingTaskUi {
    private val colors: AppPalette get() = NativeProfessionalMarketingStyle.colors
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 7 at density 2.75 gives 19.25 +
     * 0.5 = 19.75, which becomes 19; 40 at density 3 gives 120.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + .5f).toInt()
    /**
     * The stroke is held to at least 1 px: at density 0.4, dp(1) gives 0.4 + 0.5 = 0.9, truncated
     * to 0, then raised to 1. The radius is converted to px as well.
     */
    fun surface(context: Context, fill: Int = colors.panel, stroke: Int = colors.border, radius: Int = 8): GradientDrawable =
        GradientDrawable().apply { setColor(fill); setStroke(dp(context,1).coerceAtLeast(1), stroke); cornerRadius = dp(context,radius).toFloat() }
    fun title(context: Context, value: String, size: Float = 20f): TextView =
        TextView(context).apply { text = value; textSize = size; appTextColor { colors.text }; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setLineSpacing(0f,1.08f) }
    fun body(context: Context, value: String, muted: Boolean = false): TextView =
        TextView(context).apply { text = value; textSize = 14f; appTextColor { if (muted) colors.muted else colors.text }; setLineSpacing(0f,1.25f) }
    /**
     * Builds a 48 dp minimum-height button; primary swaps in the primary fill and stroke and the
     * onPrimary text and icon colour.
     */
    fun button(context: Context, label: String, primary: Boolean = false, icon: String? = null, action: () -> Unit): Button =
        Button(context).apply {
            text = label; contentDescription = label; textSize = 15f; isAllCaps = false
            minWidth = 0; minimumWidth = 0; minHeight = dp(context,48); minimumHeight = dp(context,48)
            stateListAnimator = null; gravity = Gravity.CENTER
            setPadding(dp(context,16),dp(context,8),dp(context,16),dp(context,8))
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            appTextColor { if (primary) colors.onPrimary else colors.text }
            val fill = if (primary) colors.primary else colors.field
            val stroke = if (primary) colors.primary else colors.border
            // Primary buttons use onPrimary masked with a fixed constant as the ripple colour;
            // other buttons use wash.
            background = RippleDrawable(
                ColorStateList.valueOf(if (primary) (colors.onPrimary and 0x22ffffff) else colors.wash),
                surface(context, fill, stroke), null
            )
            // With a null icon no start drawable or drawable padding is set.
            icon?.let {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    NativeMarketingIcon(it, if (primary) colors.onPrimary else colors.text, dp(context,20)), null, null, null
                )
                compoundDrawablePadding = dp(context,8)
            }
            setOnClickListener { action() }
        }
    /**
     * The text, padding and stroke all take the colour chosen from state.
     */
    fun status(context: Context, label: String, state: String): TextView =
        TextView(context).apply {
            text = label; contentDescription = "任务状态：$label"; textSize = 12f; gravity = Gravity.CENTER
            // Matching is exact and case-sensitive, so unknown or empty states fall through to the
            // else colour.
            val color = when (state) {
                "failed","blocked","attention","cancelled" -> -19285
                "done" -> colors.accent
                else -> -11904
            }
            setTextColor(color); setPadding(dp(context,10),dp(context,5),dp(context,10),dp(context,5))
            background = surface(context, colors.field, color, 16)
        }
    /**
     * Makes any view clickable and focusable, sets its spoken label, and adds a ripple as a
     * foreground so the view's own background stays unchanged.
     */
    fun makePressable(view: View, actionLabel: String, action: () -> Unit) {
        view.isClickable = true; view.isFocusable = true; view.contentDescription = actionLabel
        view.foreground = RippleDrawable(ColorStateList.valueOf(colors.wash), null, null)
        view.setOnClickListener { action() }
    }
}
