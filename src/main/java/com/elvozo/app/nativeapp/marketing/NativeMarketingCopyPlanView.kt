/*
 * Shows a generated copy plan as labelled text rows under a toggle button that hides or shows
 * them. render() rebuilds the rows only when the plan differs from the previous one, and it hides
 * the whole view for a null plan. The toggle click and render() both change the shared expanded
 * flag. updateExpanded() then keeps the rows' visibility and the toggle's text, description and
 * activated state in step with that flag.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.isVisible

/** Collapsible list of the generated headline, people and scene details; starts expanded. */
internal class NativeMarketingCopyPlanView(context: Context) : LinearLayout(context) {
    private val ui = NativeMarketingCreateUi(context)
    private val details = LinearLayout(context).apply { orientation = VERTICAL }
    private val toggle: Button
    private var currentPlan: NativeMarketingCopyPlan? = null
    private var expanded = true

    init {
        orientation = VERTICAL
        setPadding(0, ui.dp(12), 0, ui.dp(8))
        contentDescription = "生成的场景规划"

        toggle = ui.toolButton("场景规划 · 收起", null) {
            expanded = !expanded
            updateExpanded()
        }
        toggle.textSize = 15f
        toggle.minHeight = ui.dp(48)
        toggle.minimumHeight = ui.dp(48)
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(details, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Stays hidden until render receives a non-null plan.
        isVisible = false
    }

    fun render(plan: NativeMarketingCopyPlan?) {
        // Visibility is set before the equality check so that a repeated null still hides the
        // view.
        isVisible = plan != null
        // Rendering a plan equal to the current one returns early, so a collapse the user made
        // survives repeated renders.
        if (currentPlan == plan) return
        currentPlan = plan
        details.removeAllViews()
        // Every new plan opens expanded, whatever state the previous plan was left in.
        expanded = true

        if (plan == null) {
            // Even with no plan, the toggle label and state are reset to match the expanded flag.
            updateExpanded()
            return
        }

        if (plan.headline.isNotBlank()) addDetail("标题", plan.headline)
        plan.people.forEach { addDetail(it.label, it.value) }
        plan.scenes.forEach { scene ->
            details.addView(
                ui.heading(scene.title, 15f),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    // Scene headings get a wider gap than detail rows (16 versus 7) to separate
                    // scene groups.
                    topMargin = ui.dp(16)
                }
            )
            scene.details.forEach { addDetail(it.label, it.value) }
        }
        updateExpanded()
    }

    private fun addDetail(label: String, value: String) {
        details.addView(
            ui.body("$label：$value").apply {
                textSize = 14f
                setLineSpacing(0f, 1.2f)
                // Rows are selectable so generated copy can be copied out.
                setTextIsSelectable(true)
                contentDescription = "$label：$value"
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = ui.dp(7)
            }
        )
    }

    private fun updateExpanded() {
        details.isVisible = expanded
        toggle.text = if (expanded) "场景规划 · 收起" else "场景规划 · 展开"
        toggle.contentDescription = if (expanded) "收起场景规划" else "展开场景规划"
        toggle.isActivated = expanded
    }
}
