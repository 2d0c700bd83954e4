/*
 * Lays out two children, the first at the left and the second at the right edge. They share one
 * row when both widths plus a gap fit; otherwise they stack with the gap between them. onMeasure
 * decides the mode and stores it in inline, which onLayout reads, so layout depends on a prior
 * measure.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.view.ViewGroup
import kotlin.math.max

/** 两个子视图优先同一行；宽度不足时改为上下两行，第二个右对齐。 */
internal class NativeDrawHeadingView(context: Context) : ViewGroup(context) {
  private var inline = true
  /**
   * The gap is 4dp rounded to pixels; for example, density 2.75 gives 11.5, which truncates to 11.
   */
  private val gap = (4 * resources.displayMetrics.density + 0.5f).toInt()
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
    val childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    val issue = getChildAt(0)
    val scheduled = getChildAt(1)
    issue.measure(childWidth, childHeight)
    scheduled.measure(childWidth, childHeight)
    // For example, widths 120 and 80 with a gap of 11 need 211 pixels, so an available width of
    // 200 stacks them.
    inline = issue.measuredWidth + scheduled.measuredWidth + gap <= width
    val height = if (inline) max(issue.measuredHeight, scheduled.measuredHeight)
    else issue.measuredHeight + gap + scheduled.measuredHeight
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val issue = getChildAt(0)
    val scheduled = getChildAt(1)
    val issueTop = if (inline) (height - issue.measuredHeight) / 2 else 0
    val scheduledTop = if (inline) (height - scheduled.measuredHeight) / 2 else issue.measuredHeight + gap
    issue.layout(0, issueTop, issue.measuredWidth, issueTop + issue.measuredHeight)
    scheduled.layout(width - scheduled.measuredWidth, scheduledTop, width, scheduledTop + scheduled.measuredHeight)
  }

  override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
