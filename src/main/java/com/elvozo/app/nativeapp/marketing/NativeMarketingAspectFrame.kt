/*
 * Frame layout whose height follows its width at a fixed ratio, nine to sixteen by default, and
 * whose children are measured at that exact size.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.widget.FrameLayout

internal class NativeMarketingAspectFrame(
    context: Context,
    private val ratioWidth: Int = 9,
    private val ratioHeight: Int = 16
) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Long arithmetic avoids overflow; a width of 900 gives 900 * 16 / 9 = 1600.
        val preferredHeight = (measuredWidth.toLong() * ratioHeight / ratioWidth).toInt()
        // An exact parent height overrides the ratio, and AT_MOST only caps it.
        val measuredHeight = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> preferredHeight.coerceAtMost(MeasureSpec.getSize(heightMeasureSpec))
            else -> preferredHeight
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )
    }
}
