/*
 * A ScrollView that holds a chosen offset across the next layout: preserveViewport records it, the
 * focus and rectangle overrides ignore child scroll requests while it is set, and onLayout
 * restores and clears it.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ScrollView

/** 在下一次布局前锁定视口位置，期间忽略子视图焦点与可见区域请求引起的滚动。 */
class NativeCalculatorScrollView(context: Context) : ScrollView(context) {
    private var renderScroll: Int? = null

    fun preserveViewport(y: Int = scrollY) {
        renderScroll = y
        isSmoothScrollingEnabled = false
    }

    override fun requestChildFocus(child: View, focused: View) {
        if (renderScroll == null) super.requestChildFocus(child, focused)
    }

    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean =
        if (renderScroll != null) false else super.requestChildRectangleOnScreen(child, rectangle, immediate)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val targetScroll = renderScroll
        super.onLayout(changed, l, t, r, b)
        targetScroll?.let { y ->
            val maxScroll = ((getChildAt(0)?.height ?: 0) - height).coerceAtLeast(0)
            // The offset is clamped to the new range; a child 300 tall in a 400 tall view gives 0.
            scrollTo(0, y.coerceIn(0, maxScroll))
            renderScroll = null
        }
    }
}
