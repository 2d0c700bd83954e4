/*
 * Wraps a result TextView in a ScrollView sized to about five text lines, moving the text's
 * vertical padding and background onto the scroller, and restyles a count TextView as a bold
 * single line that shrinks to fit. The text view becomes the scroller's only child, so it must not
 * already have a parent, and the scroller's measuring reads the text's lineHeight.
 */
package com.elvozo.app.nativeapp

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elvozo.app.theme.appBackground
import kotlin.math.max
import kotlin.math.roundToInt

fun TextView.fiveRowResult(
    minimumViewportHeightMultiplier: Int = 1,
    backgroundProvider: (() -> Drawable?)? = null,
): View {
    // A multiplier below 1 throws; it scales the one-line minimum height used in onMeasure.
    require(minimumViewportHeightMultiplier >= 1)
    val scroll = object : ScrollView(context) {
        init {
            contentDescription = "五行结果窗口"
            isNestedScrollingEnabled = true
            isFillViewport = false
            setPadding(0, this@fiveRowResult.paddingTop, 0, this@fiveRowResult.paddingBottom)
            clipToPadding = true
            // The background is read here, before the apply block below clears it on the text, so
            // a fresh copy from its constant state can back the scroller when no provider supplies
            // one.
            val background = this@fiveRowResult.background
            val constant = background?.constantState
            appBackground {
                backgroundProvider?.invoke()?.let { return@appBackground it }
                if (constant != null) return@appBackground constant.newDrawable()
                null
            }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val rowHeight = this@fiveRowResult.lineHeight
            // Example: lineHeight 40 and padding 8+8 give a minimum of 56 with multiplier 1 or 280
            // with multiplier 5; five rows need 216, so the target is 216 or 280.
            val minimumHeight = (rowHeight + paddingTop + paddingBottom) * minimumViewportHeightMultiplier
            val fiveRowHeight = paddingTop + paddingBottom + rowHeight * 5
            val measuredHeight = max(minimumHeight, fiveRowHeight)
            // A bounded parent caps the target, e.g. AT_MOST 150 turns 216 into 150.
            val boundedHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                minOf(measuredHeight, View.MeasureSpec.getSize(heightMeasureSpec))
            } else {
                measuredHeight
            }
            super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(boundedHeight, View.MeasureSpec.AT_MOST),
            )
            // Short content is raised to the minimum but never past the bound: content of 30 with
            // a bound of 150 ends at 56.
            val minimumScrollableHeight = minOf(minimumHeight, boundedHeight)
            if (this.measuredHeight < minimumScrollableHeight) {
                // ScrollView 默认按子内容测量高度；内容不足时撑到最小视口高度。
                setMeasuredDimension(measuredWidth, minimumScrollableHeight)
            }
        }
    }.apply {
        val view = this@fiveRowResult
        view.appBackground { null }
        view.tag = "calculator-result-text"
        view.includeFontPadding = false
        // Vertical padding now sits on the scroller, so it is zeroed here to avoid applying it
        // twice.
        view.setPadding(view.paddingLeft, 0, view.paddingRight, 0)
        addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    scroll.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            // The parent is stopped from intercepting only when there is content to scroll;
            // returning false still lets ScrollView handle the event itself.
            android.view.MotionEvent.ACTION_DOWN -> scroll.parent?.requestDisallowInterceptTouchEvent(
                scroll.canScrollVertically(1) || scroll.canScrollVertically(-1)
            )
            android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL ->
                scroll.parent?.requestDisallowInterceptTouchEvent(false)
        }
        false
    }
    scroll.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )
    return scroll
}

fun TextView.prominentResultCount(): TextView {
    tag = "calculator-result-count"
    typeface = Typeface.DEFAULT_BOLD
    isSingleLine = true
    includeFontPadding = false
    // Set in sp (19.2sp) but read back in pixels below, so the auto-size maximum is this on-screen
    // size: at density 3 the range is 30px to 58px.
    textSize = 16f * 1.2f
    // 自动缩放：最小 10sp，最大为当前字号。
    val applyDimension = { value: Float, unit: Int ->
        TypedValue.applyDimension(unit, value, resources.displayMetrics).roundToInt()
    }
    setAutoSizeTextTypeUniformWithConfiguration(
        applyDimension(10f, TypedValue.COMPLEX_UNIT_SP),
        textSize.roundToInt(),
        1,
        TypedValue.COMPLEX_UNIT_PX,
    )
    return this
}
