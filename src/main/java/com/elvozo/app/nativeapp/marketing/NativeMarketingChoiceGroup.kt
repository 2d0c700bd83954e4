/*
 * Shows an optional caption above a flow of compact buttons, one per choice, and acts as a
 * single-select control. render rebuilds every button from the option list and records the
 * selected value. A click on a different value updates selectedValue, restyles all buttons and
 * then reports the value through changed. updateSelection matches each button's tag against
 * selectedValue, so values must be unique for only one button to look selected.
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

internal class NativeMarketingChoiceGroup(
    context: Context,
    label: String,
    private val changed: (String) -> Unit,
) : LinearLayout(context) {
    private val ui = NativeMarketingCreateUi(context)
    private val choices = NativeMarketingFlowLayout(context)
    /**
     * Shared by clicks and re-renders so both compare against the same value; render overwrites it
     * without calling changed.
     */
    private var selectedValue: String = ""

    init {
        orientation = VERTICAL
        gravity = Gravity.TOP
        minimumHeight = ui.dp(40)
        if (label.isNotBlank()) {
            addView(ui.fieldLabel(label).apply {
                textSize = 13f
                setPadding(0, 0, 0, ui.dp(6))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        addView(choices, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun render(options: List<NativeMarketingSettingChoice>, selected: String, enabled: Boolean) {
        selectedValue = selected
        choices.removeAllViews()
        (options.ifEmpty {
            listOf(NativeMarketingSettingChoice(value = "", label = "未配置"))
        }).forEach { choice ->
            val button = Button(context).apply {
                text = choice.label
                tag = choice.value
                isAllCaps = false
                textSize = 12f
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                minWidth = 0
                minimumWidth = 0
                minHeight = 0
                minimumHeight = 0
                stateListAnimator = null
                isSingleLine = true
                setPadding(ui.dp(10), ui.dp(2), ui.dp(10), ui.dp(2))
                // A button is clickable only when the group is enabled, the choice allows it and
                // its value is non-blank; disabled buttons are dimmed to 55% opacity.
                isEnabled = enabled && choice.enabled && choice.value.isNotBlank()
                alpha = if (isEnabled) 1f else 0.55f
                setOnClickListener {
                    // Clicking the current selection again does nothing, so changed fires only on
                    // a real change.
                    if (selectedValue != choice.value) {
                        selectedValue = choice.value
                        updateSelection()
                        changed(choice.value)
                    }
                }
            }
            choices.addView(button, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(30)))
        }
        updateSelection()
    }

    private fun updateSelection() {
        for (index in 0 until choices.childCount) {
            val button = choices.getChildAt(index) as Button
            // The tag holds the raw value set in render, and the comparison uses equals.
            val selected = button.tag == selectedValue
            button.isSelected = selected
            button.setTextColor(if (selected) ui.colors.accent else ui.colors.text)
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            button.compoundDrawablePadding = 0
            // Selected buttons get the wash fill with an accent border, and the others get the
            // field fill with the normal border; the ripple uses the wash color.
            button.background = RippleDrawable(
                ColorStateList.valueOf(ui.colors.wash),
                ui.surface(
                    if (selected) ui.colors.wash else ui.colors.field,
                    if (selected) ui.colors.accent else ui.colors.border,
                    8,
                    1,
                ),
                null,
            )
            // Appends the selection state to the label so screen readers announce whether the
            // button is chosen.
            val state = if (selected) "已选择" else "未选择"
            button.contentDescription = "${button.text}，$state"
        }
    }
}
