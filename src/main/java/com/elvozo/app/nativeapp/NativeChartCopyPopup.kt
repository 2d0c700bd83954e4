/*
 * Builds a small chart popup that shows a period header and two copy actions: copy draw numbers
 * and copy image. The constructor fills a vertical LinearLayout inside a ScrollView and wraps it
 * in a focusable PopupWindow. show must then be given an on-screen point and a visible rectangle,
 * and it sizes and places the window inside that rectangle. Each action row dismisses the popup
 * before running its callback.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appRefresh
import com.elvozo.app.theme.appTextColor
import kotlin.math.roundToInt

internal class NativeChartCopyPopup(
    context: Context,
    period: String?,
    copyNumbers: () -> Unit,
    copyImage: () -> Unit,
) {
    /**
     * Must be declared before popup, because popup's initializer calls dp, which reads this field.
     */
    private val density = context.resources.displayMetrics.density
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    private val scroll = ScrollView(context).apply {
        addView(content)
        isFillViewport = false
    }
    private val popup = PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
        setBackgroundDrawable(GradientDrawable().apply {
            setColor(AppTheme.colors(context).panel)
            cornerRadius = dp(8).toFloat()
        })
        elevation = dp(6).toFloat()
        isOutsideTouchable = true
        isTouchModal = true
        isClippingEnabled = true
        setIsClippedToScreen(true)
        setIsLaidOutInScreen(true)
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
    }

    init {
        // The lambda rebuilds the same 8dp rounded background, so the panel color is read from
        // AppTheme again each time it runs.
        scroll.appRefresh { popup.setBackgroundDrawable(GradientDrawable().apply {
            setColor(AppTheme.colors(context).panel)
            cornerRadius = dp(8).toFloat()
        }) }
        content.addView(TextView(context).apply {
            text = period?.let { "第${it}期" } ?: "先双击选择期次"
            textSize = 12f
            appTextColor { AppTheme.colors(context).muted }
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(10), dp(8), dp(10))
        }, LinearLayout.LayoutParams(-1, -2))
        // Copying numbers needs a selected period, so that row is disabled when period is null;
        // copying an image is always enabled.
        action(context, "复制开奖号码", period != null, copyNumbers)
        action(context, "复制图片", true, copyImage)
    }

    fun show(anchor: View, screenX: Int, screenY: Int, bounds: Rect) {
        val area = Rect(bounds).apply {
            inset(dp(4), dp(4))
        }
        // Throws IllegalArgumentException when the 4dp inset leaves no room. It also keeps the
        // coerceIn ranges below non-empty, because each size is capped at the area size.
        require(area.width() > 0 && area.height() > 0) { "图表可视区域不足，请收起抽屉后重试" }
        val fontScale = anchor.resources.configuration.fontScale.coerceAtLeast(1f)
        // Width is 160dp times the font scale, never shrunk below 1x, and capped at the area
        // width. For example, density 2 and fontScale 1.3 give 416px.
        val targetWidth = minOf((dp(160) * fontScale).roundToInt(), area.width())
        scroll.measure(
            View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val targetHeight = minOf(scroll.measuredHeight, area.height())
        popup.width = targetWidth
        popup.height = targetHeight
        // Centers the popup on screenX and clamps it into the area. For example, screenX 100 with
        // width 416 gives -108, which is clamped to area.left.
        val x = (screenX - targetWidth / 2).coerceIn(area.left, area.right - targetWidth)
        val aboveY = screenY - targetHeight - dp(12)
        // Prefers a spot 12dp above the point and flips to 12dp below when that would cross the
        // area top, then clamps so the whole window stays inside.
        val y = (if (aboveY < area.top) screenY + dp(12) else aboveY).coerceIn(area.top, area.bottom - targetHeight)
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, x, y)
    }

    fun dismiss() = popup.dismiss()

    fun isShowing(): Boolean = popup.isShowing

    private fun action(context: Context, label: String, enabled: Boolean, action: () -> Unit) {
        // A 1dp full-width divider in the border color goes before each action.
        content.addView(View(context).apply {
            appBackgroundColor { AppTheme.colors(context).border }
        }, LinearLayout.LayoutParams(-1, dp(1)))
        content.addView(TextView(context).apply {
            text = label
            contentDescription = label
            textSize = 14f
            gravity = Gravity.CENTER
            appTextColor { if (enabled) AppTheme.colors(context).text else AppTheme.colors(context).muted }
            minimumHeight = dp(48)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            isEnabled = enabled
            isFocusable = enabled
            background = RippleDrawable(
                ColorStateList.valueOf(0x28FFFFFF),
                null,
                GradientDrawable().apply { setColor(Color.WHITE) },
            )
            setOnClickListener {
                popup.dismiss()
                action()
            }
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Converts dp to pixels with rounding. For example, density 2.75 turns 6dp into 16.5, which
     * rounds to 17px.
     */
    private fun dp(value: Int) = (value * density).roundToInt()
}
