/*
 * Builds a horizontal bar with two tab buttons, one for tasks and one for works, followed by a
 * refresh button pushed to the far end. Clicks are forwarded to the three callbacks given to the
 * constructor. The tabs get no text or background when they are created, so the owner must call
 * render before they show anything, and call it again whenever the counts or the selected tab
 * change. Each render call rebuilds both tabs' label, colours, background and accessibility text
 * from the current palette.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette

/**
 * 原生页签控件：任务/作品页签与刷新按钮，使用 selected 状态表达当前项。
 */
class NativeMarketingTaskTabsView(
    context: Context,
    private val onTasks: () -> Unit,
    private val onWorks: () -> Unit,
    private val onRefresh: () -> Unit
) : LinearLayout(context) {
    /**
     * A getter, so the palette is read again on each access rather than captured once at
     * construction.
     */
    private val colors: AppPalette get() = NativeProfessionalMarketingStyle.colors
    /**
     * Created by field initializers before init runs, so init can add them at once; they stay
     * blank until render is called.
     */
    private val taskTab = tabButton()
    private val worksTab = tabButton()
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, NativeMarketingTaskUi.dp(context,7),0,0)
        val height = NativeMarketingTaskUi.dp(context,40)
        addView(taskTab, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height))
        addView(worksTab, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height).apply { marginStart = NativeMarketingTaskUi.dp(context,8) })
        // Zero width with weight 1 takes up all remaining space, which pushes the refresh button
        // to the trailing edge.
        addView(Space(context), LayoutParams(0,1,1f))
        val refresh = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
            text = "刷新"
            contentDescription = "刷新任务与作品"
            textSize = 12f
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            minHeight = NativeMarketingTaskUi.dp(context,40)
            minimumHeight = NativeMarketingTaskUi.dp(context,40)
            setPadding(NativeMarketingTaskUi.dp(context,10),0,NativeMarketingTaskUi.dp(context,11),0)
            setTextColor(colors.text)
            stateListAnimator = null
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeMarketingIcon("refresh", colors.text, NativeMarketingTaskUi.dp(context,16)), null, null, null
            )
            compoundDrawablePadding = NativeMarketingTaskUi.dp(context,4)
            // The ripple uses the wash colour over a field-coloured surface with a 20 dp radius,
            // so it looks like an unselected tab.
            background = RippleDrawable(
                ColorStateList.valueOf(colors.wash),
                NativeMarketingTaskUi.surface(context, colors.field, colors.border, 20),
                null
            )
            setOnClickListener { onRefresh() }
        }
        addView(refresh, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height))
        taskTab.setOnClickListener { onTasks() }
        worksTab.setOnClickListener { onWorks() }
    }
    /**
     * selected must be exactly "tasks" or "works"; any other value, including an empty string,
     * leaves both tabs unselected. For example, render(3, 0, "works") shows "任务 3" unselected and
     * "作品 0" selected.
     */
    fun render(taskCount: Int, worksCount: Int, selected: String) {
        style(taskTab, "任务 $taskCount", selected == "tasks", "任务列表，共${taskCount}条")
        style(worksTab, "作品 $worksCount", selected == "works", "作品列表，共${worksCount}条")
    }
    private fun tabButton() = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
        textSize = 14f; isAllCaps = false; stateListAnimator = null
        minWidth = NativeMarketingTaskUi.dp(context,58); minimumWidth = NativeMarketingTaskUi.dp(context,58)
        minHeight = NativeMarketingTaskUi.dp(context,40); minimumHeight = NativeMarketingTaskUi.dp(context,40)
        setPadding(NativeMarketingTaskUi.dp(context,13),0,NativeMarketingTaskUi.dp(context,13),0)
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    /**
     * Rebuilds a new background drawable on every call instead of reusing the old one.
     */
    private fun style(button: Button, label: String, selected: Boolean, description: String) {
        button.text = label
        // Spoken text also reports selection, so screen readers hear it and not just the colour
        // change.
        button.contentDescription = if (selected) "$description，当前已选中" else description
        button.setTextColor(if (selected) colors.accent else colors.text)
        val fill = if (selected) colors.wash else colors.field
        val border = if (selected) colors.accent else colors.border
        val drawable = NativeMarketingTaskUi.surface(context, fill, border, 20)
        button.background = RippleDrawable(ColorStateList.valueOf(colors.wash), drawable, null)
        // Also sets the View's selected state, so state-based styling and accessibility see the
        // current tab.
        button.isSelected = selected
    }
}
