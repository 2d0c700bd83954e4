/*
 * Shows a list of draw numbers as a wrapping grid of equal-size square TextViews, each with a
 * NativeDrawBall background tinted by game, zone and position. The constructor builds one labelled
 * child per value. onMeasure picks one shared diameter and a column count and keeps them in
 * fields, and onLayout places children row by row from those fields, so layout relies on a prior
 * measure pass. Poster mode uses smaller gaps and sizes and switches color and label at
 * secondaryStart.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.max

class NativeDrawNumbersView(
    context: Context,
    values: List<String>,
    game: String,
    zone: String,
    private val poster: Boolean = false,
    private val secondaryStart: Int = Int.MAX_VALUE
) : ViewGroup(context) {
    /**
     * Spacing in pixels between balls, both across and down.
     */
    private val gap = dp(if (poster) 3 else 6)
    private var diameter = dp(36)
    private var columns = 1

    init {
        val color = when {
            zone == "blue" || zone == "back" -> Color.rgb(0, 112, 200)
            game == "fc3d" -> Color.rgb(0, 168, 202)
            game == "pl3" || game == "pl5" -> Color.rgb(231, 152, 0)
            game == "kl8" -> Color.rgb(235, 56, 0)
            else -> Color.rgb(219, 29, 37)
        }
        // Children keep the order of values, and each index is compared with secondaryStart; the
        // default Int.MAX_VALUE means no child counts as secondary.
        values.forEachIndexed { index, value ->
            addView(TextView(context).apply {
                // Pads single digits for these games, so "7" becomes "07"; other games show the
                // value unchanged.
                text = if (game in listOf("kl8", "ssq", "dlt")) value.padStart(2, '0') else value
                textSize = 16f
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(Color.WHITE)
                val displayZone = when {
                    // In poster mode for ssq and dlt, the spoken zone comes from the index rather
                    // than from the zone argument.
                    poster && game == "ssq" -> if (index >= secondaryStart) "blue" else "red"
                    poster && game == "dlt" -> if (index >= secondaryStart) "back" else "front"
                    else -> zone
                }
                val zoneLabel = when (displayZone) {
                    "blue" -> "蓝球"
                    "red" -> "红球"
                    "front" -> "前区"
                    "back" -> "后区"
                    else -> "开奖号码"
                }
                contentDescription = "$zoneLabel $text"
                tag = "draw-ball"
                // Children at or past secondaryStart get the fixed blue whatever the game color.
                background = NativeDrawBall(if (index >= secondaryStart) Color.rgb(0, 112, 200) else color)
            })
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val usableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        // Over seven balls in poster mode, aims for eight per row: usable 400 with gap 9 gives
        // (400-63)/8 = 42, then capped at dp(34).
        val preferredDiameter = if (poster && childCount > 7) {
            ((usableWidth - gap * 7) / 8).coerceAtMost(dp(34))
        } else {
            dp(if (poster) 34 else 36)
        }
        // Each label needs its text width or text size plus padding; the widest need wins, and
        // dp(36) applies only with no children.
        val contentDiameter = (0 until childCount).maxOfOrNull { index ->
            val text = getChildAt(index) as TextView
            kotlin.math.ceil(max(
                text.paint.measureText(text.text.toString()) + dp(if (poster) 7 else 14),
                text.textSize + dp(if (poster) 7 else 14)
            ).toDouble()).toFloat().toInt()
        } ?: dp(36)
        // Capped at the usable width so at least one ball fits per row.
        diameter = max(preferredDiameter, contentDiameter).coerceAtMost(usableWidth)
        // Adds one gap to the width because the last column has no trailing gap: usable 300, gap
        // 12, diameter 72 gives 312/84 = 3 columns.
        columns = ((usableWidth + gap) / (diameter + gap)).coerceAtLeast(1)
        val childSpec = MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY)
        for (index in 0 until childCount) getChildAt(index).measure(childSpec, childSpec)
        // Rounds up, so zero children give zero rows and a height of padding only.
        val rows = (childCount + columns - 1) / columns
        val height = paddingTop + paddingBottom + rows * diameter + (rows - 1).coerceAtLeast(0) * gap
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (index in 0 until childCount) {
            val itemLeft = paddingLeft + (index % columns) * (diameter + gap)
            val itemTop = paddingTop + (index / columns) * (diameter + gap)
            getChildAt(index).layout(itemLeft, itemTop, itemLeft + diameter, itemTop + diameter)
        }
    }

    override fun generateDefaultLayoutParams() = LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT
    )

    /**
     * Converts dp to pixels, rounding to nearest.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
