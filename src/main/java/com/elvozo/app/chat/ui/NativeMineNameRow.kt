/*
 * Shows the account name with a wrapping group of identity labels beside it, and moves the labels
 * below the name when the row is too narrow. bindName and bindBadges fill the two children.
 * onMeasure works out the stacked flag from the available width, and onLayout reads that flag, so
 * layout depends on the measure pass that runs before it. IdentityLabels records each label's
 * frame while measuring and replays those frames in its own layout.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor
import kotlin.math.max
import kotlin.math.min

internal class NativeMineNameRow(context: Context) : ViewGroup(context) {
    val name = TextView(context).apply {
        id = R.id.mine_account_name
        textSize = 21f
        typeface = Typeface.DEFAULT_BOLD
        appTextColor { AppColors.text }
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * It stays GONE until bindBadges receives a non-empty list.
     */
    val marker: ViewGroup = IdentityLabels(context).apply {
        id = R.id.mine_identity_marker
        visibility = GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    /**
     * Written in onMeasure and read in onLayout; true means the labels sit on their own line below
     * the name.
     */
    private var stacked = false

    init {
        addView(name, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(marker, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Truncates toward zero, e.g. 6 dp at density 2.75 gives 16 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun bindName(value: String) {
        name.text = value
        name.contentDescription = value
    }

    /**
     * Rebuilds every label on each call. The group carries the joined labels as its content
     * description while each label is hidden from accessibility, so a screen reader announces the
     * badges once.
     */
    fun bindBadges(badges: List<NativeMineIdentityData.Badge>) {
        marker.removeAllViews()
        marker.visibility = if (badges.isEmpty()) GONE else VISIBLE
        marker.contentDescription = badges.joinToString("、") { it.label }
        for (item in badges) {
            TextView(context).apply {
                text = item.label
                tag = item.kind
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(dp(5), dp(2), dp(5), dp(2))
                minimumHeight = dp(22)
                appTextColor { AppColors.accent }
                appBackground {
                    GradientDrawable().apply {
                        setColor(AppColors.wash)
                        setStroke(dp(1), AppColors.border)
                        cornerRadius = dp(4).toFloat()
                    }
                }
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }.also { marker.addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // The first pass measures both children with no limit to learn their natural widths;
        // nameFull is used only when the parent gives no width limit.
        name.measure(unspecified, unspecified)
        marker.measure(unspecified, unspecified)
        val nameFull = name.measuredWidth + if (marker.visibility == GONE) 0 else dp(6) + marker.measuredWidth
        val text = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) nameFull
        else (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        // The name keeps 64 dp or half the width, whichever is smaller, and the labels get the
        // rest. Example at density 2 with 300 px: minimumName = min(128, 150) = 128, markerBudget
        // = 300 - 128 - 12 = 160.
        val minimumName = min(dp(64), text / 2)
        val markerBudget = (text - minimumName - dp(6)).coerceAtLeast(0)
        val widest = (0 until marker.childCount).maxOfOrNull { marker.getChildAt(it).measuredWidth } ?: 0
        // Badges move below the name when the widest one cannot fit beside it.
        stacked = marker.visibility != GONE && widest > markerBudget
        // The marker is measured again with AT_MOST, so its labels wrap within the full width when
        // stacked, or within the budget when beside the name.
        if (marker.visibility != GONE) marker.measure(MeasureSpec.makeMeasureSpec(if (stacked) text else markerBudget, MeasureSpec.AT_MOST), unspecified)
        // Beside the labels, the name gets only the width the measured marker leaves, so a long
        // name is ellipsized rather than overlapping them.
        val nameBudget = if (marker.visibility == GONE || stacked) text else (text - marker.measuredWidth - dp(6)).coerceAtLeast(0)
        name.measure(MeasureSpec.makeMeasureSpec(nameBudget, MeasureSpec.AT_MOST), unspecified)
        val markerHeight = if (marker.visibility == GONE) 0 else marker.measuredHeight
        val height = if (stacked) name.measuredHeight + dp(4) + markerHeight
        else maxOf(name.measuredHeight, markerHeight + max(0, (name.measuredHeight - firstLabelHeight()) / 2))
        val width = if (stacked) maxOf(name.measuredWidth, marker.measuredWidth)
        else name.measuredWidth + if (marker.visibility == GONE) 0 else dp(6) + marker.measuredWidth
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec), resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    private fun firstLabelHeight() = if (marker.childCount == 0) 0 else marker.getChildAt(0).measuredHeight

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // When the first label is taller than the name, the name moves down to center on it; when
        // the name is taller, the marker top gets the offset instead.
        val offset = if (stacked || marker.visibility == GONE) 0 else max(0, (firstLabelHeight() - name.measuredHeight) / 2)
        val nameTop = paddingTop + offset
        name.layout(paddingLeft, nameTop, paddingLeft + name.measuredWidth, nameTop + name.measuredHeight)
        if (marker.visibility == GONE) return
        val markerLeft = if (stacked) paddingLeft else name.right + dp(6)
        // When stacked, the labels start 4 dp under the name's bottom edge; otherwise they start
        // at the top padding plus the centering offset.
        val markerTop = (if (stacked) name.bottom else paddingTop) + if (stacked) dp(4) else max(0, (name.measuredHeight - firstLabelHeight()) / 2)
        marker.layout(markerLeft, markerTop, markerLeft + marker.measuredWidth, markerTop + marker.measuredHeight)
    }

    // Lays out badge labels left to right, wrapping to a new row when the width runs out.
    private class IdentityLabels(context: Context) : ViewGroup(context) {
        private val positions = mutableListOf<Rect>()

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // With no width limit the bound is Int.MAX_VALUE, so every label stays on one row.
            val bounded = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(widthMeasureSpec)
            val gap = (4 * resources.displayMetrics.density).toInt()
            val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            positions.clear()
            var x = 0
            var y = 0
            var rowHeight = 0
            var width = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                child.measure(unspecified, unspecified)
                // The x > 0 test puts a label wider than the whole bound alone on a row, instead
                // of opening an empty row before it.
                if (x > 0 && x + child.measuredWidth > bounded) {
                    y += rowHeight + gap
                    x = 0
                    rowHeight = 0
                }
                positions += Rect(x, y, x + child.measuredWidth, y + child.measuredHeight)
                width = max(width, x + child.measuredWidth)
                rowHeight = max(rowHeight, child.measuredHeight)
                x += child.measuredWidth + gap
            }
            // The width is the furthest label edge without a trailing gap, and the height is the
            // last row's top plus that row's tallest label.
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec))
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Child index i takes the i-th frame recorded by the latest measure, so the children
            // must not change between measure and layout.
            positions.forEachIndexed { index, frame -> getChildAt(index).layout(frame.left, frame.top, frame.right, frame.bottom) }
        }
    }
}
