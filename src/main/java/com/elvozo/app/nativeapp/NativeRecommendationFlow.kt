/*
 * A row layout that wraps: children are placed left to right with their margins and move to a new
 * line when the next one would pass the right edge. Used for number balls and comment actions.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Measuring and layout both walk the children through forEachPlaced, so the two passes break lines
 * at the same places. Children must carry MarginLayoutParams, which the three overrides below
 * enforce.
 */
class NativeRecommendationFlow(context: Context) : ViewGroup(context) {
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    /**
     * Converted parameters keep their width and height but start with zero margins.
     */
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When no width is imposed, the limit becomes Int.MAX_VALUE and no child ever wraps.
        val limit = MeasureSpec.getSize(widthMeasureSpec).takeIf { MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED } ?: Int.MAX_VALUE
        var x = paddingLeft; var y = paddingTop; var line = 0; var widest = 0
        forEachPlaced(limit) { child, left, top, lineHeight ->
            val p = child.layoutParams as MarginLayoutParams
            // After the last visible child, x is the right edge of the widest point reached on its
            // line, y is the top of the last line, and line is that line's final height.
            x = left + child.measuredWidth + p.rightMargin; y = top - p.topMargin; line = lineHeight; widest = maxOf(widest, x)
        }
        // An unbounded pass reports the natural width. Otherwise resolveSize caps the width at the
        // spec size or applies an exact size.
        val width = if (limit == Int.MAX_VALUE) widest + paddingRight else resolveSize(widest + paddingRight, widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(y + line + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Layout reuses the sizes from onMeasure and wraps against the final width r - l, which
        // for an AT_MOST or EXACTLY spec matches the limit used while measuring.
        forEachPlaced(r - l, measure = false) { child, left, top, _ ->
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    private inline fun forEachPlaced(limit: Int, measure: Boolean = true, place: (View, Int, Int, Int) -> Unit) {
        var x = paddingLeft; var y = paddingTop; var lineHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            val p = child.layoutParams as MarginLayoutParams
            // Each child may be as wide as the row but gets unlimited height.
            if (measure) measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(limit, if (limit == Int.MAX_VALUE) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0)
            val w = child.measuredWidth + p.leftMargin + p.rightMargin
            // A line breaks only after it already holds a child, so a child wider than the row
            // still gets a line of its own. Example: limit 300, no padding, x = 250, w = 80 gives
            // 330 > 300, so the child starts a new line.
            if (x > paddingLeft && x + w > limit - paddingRight) { x = paddingLeft; y += lineHeight; lineHeight = 0 }
            // The height passed to place is the tallest child so far on this line; only the last
            // call for a line sees its final height.
            lineHeight = maxOf(lineHeight, child.measuredHeight + p.topMargin + p.bottomMargin)
            place(child, x + p.leftMargin, y + p.topMargin, lineHeight)
            x += w
        }
    }
}
