/*
 * A ViewGroup that lays its children out in rows, left to right, wrapping to a new row when the
 * next child does not fit; children keep their measured size and margins, with a small gap.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.view.ViewGroup

open class NativeMarketingActionFlow(context: Context) : ViewGroup(context) {
    private val gap = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limit = MeasureSpec.getSize(widthMeasureSpec).let { if (it == 0) Int.MAX_VALUE else it } - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowHeight = 0; var widest = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val params = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + params.leftMargin + params.rightMargin
            val h = child.measuredHeight + params.topMargin + params.bottomMargin
            if (x > 0 && x + w > limit) { y += rowHeight + gap; x = 0; rowHeight = 0 }
            x += w + gap
            widest = maxOf(widest, x - gap)
            rowHeight = maxOf(rowHeight, h)
        }
        val width = resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val limit = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            val params = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + params.leftMargin + params.rightMargin
            val h = child.measuredHeight + params.topMargin + params.bottomMargin
            if (x > 0 && x + w > limit) { y += rowHeight + gap; x = 0; rowHeight = 0 }
            val left = paddingLeft + x + params.leftMargin
            val top = paddingTop + y + params.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w + gap
            rowHeight = maxOf(rowHeight, h)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: android.util.AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
