/*
 * Builds the appearance dialog, where a theme mode is chosen either as the app-wide default or for
 * one section. NativeChartSettingsUi.show creates the dialog and passes this builder one container
 * and the popup; the builder fills the container with a section spinner, a status label, one
 * preview card per AppThemeMode and two buttons. The closures share the local `section` variable,
 * which decides whether a choice goes to AppTheme.selectAll or AppTheme.selectModule. Views
 * register appRefresh blocks, so AppTheme.refreshViews can restyle them after a change without
 * rebuilding the dialog.
 */
package com.elvozo.app.theme

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.elvozo.app.nativeapp.NativeChartPalette
import com.elvozo.app.nativeapp.NativeChartSettingsUi

object AppAppearanceUi {
    fun show(activity: Activity): Dialog = NativeChartSettingsUi.show(
        activity,
        NativeChartPalette(),
        "外观与板块配色",
    ) { boxes, popup ->
        val layout = boxes.single()
        fun dp(value: Int) = NativeChartSettingsUi.dp(activity, value)
        // The literal "default" stands for the app-wide default; every other value is a key of
        // AppThemeProfile.sections, set by the spinner.
        var section = "default"
        // Reads the profile on every call rather than caching it, so cards and buttons always show
        // what was last saved.
        fun selected(): AppThemeMode =
            if (section == "default") AppTheme.appearanceProfile().default
            else AppTheme.appearanceProfile().resolve(section)
        var statusView: TextView? = null
        // The status text has three cases: the default entry, a section with no entry in modules,
        // and a section with its own entry. AppTheme.syncStatus is always appended after the
        // chosen case.
        fun refreshChoices() {
            statusView?.text = (
                if (section == "default") {
                    "仅修改 APP 配色，电脑版独立保存；选择后清除APP之前的单独配色。聊天与我的默认清爽白，店主与工具默认原版灰蓝，K线图固定原版。\n"
                } else if (!AppTheme.appearanceProfile().modules.containsKey(section)) {
                    "当前板块使用APP默认配色。\n"
                } else {
                    "仅修改APP当前板块，其他功能保持各自设置。\n"
                }
                ) + AppTheme.syncStatus
            // The new text can change the label's height, so a layout pass and redraw are posted
            // to run after the current callback returns.
            layout.post {
                layout.requestLayout()
                layout.invalidate()
            }
        }

        // Created here so refreshChoices can reach it, but added only after the spinner, so it
        // appears below the spinner.
        val statusLabel = TextView(layout.context).apply {
            textSize = 13f
            appTextColor { AppColors.muted }
        }.also { statusView = it }
        layout.addView(
            TextView(layout.context).apply {
                text = "设置板块"
                textSize = 15f
                appTextColor { AppColors.text }
            },
        )
        layout.addView(
            Spinner(layout.context).apply {
                // Keys and labels come from the same map, so a spinner position indexes both lists
                // in the same order.
                val sectionKeys = AppThemeProfile.sections.keys.toList()
                val sectionAdapter = object : ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    AppThemeProfile.sections.values.toList(),
                ) {
                    // The cast relies on simple_spinner_dropdown_item having a TextView subclass
                    // as its root view.
                    private fun style(view: View): View = view.apply {
                        val colors = AppTheme.colors(activity)
                        (this as TextView).setTextColor(colors.text)
                        setBackgroundColor(colors.field)
                    }

                    override fun getView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup,
                    ): View = style(super.getView(position, convertView, parent))

                    override fun getDropDownView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup,
                    ): View = style(super.getDropDownView(position, convertView, parent))
                }
                adapter = sectionAdapter
                // On a theme refresh the spinner border is re-tinted and the rows are rebound, so
                // style() repaints them with the current colors.
                appRefresh {
                    backgroundTintList = ColorStateList.valueOf(AppTheme.colors(activity).border)
                    sectionAdapter.notifyDataSetChanged()
                }
                onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        section = sectionKeys[position]
                        refreshChoices()
                        // Reruns every appRefresh block, so card strokes, check labels and the
                        // inherit button's enabled state follow the newly chosen section.
                        AppTheme.refreshViews()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            },
            LinearLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT,
            ),
        )
        layout.addView(statusLabel)
        // Each card is drawn with its own mode's palette, so the preview shows that mode's colors
        // whatever theme is active.
        AppThemeMode.entries.forEach { mode ->
            val palette = AppTheme.palette(mode)
            val card = LinearLayout(layout.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(140)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                contentDescription = "${mode.label}主题"
                isClickable = true
                isFocusable = true
                // Recomputed on refresh. The selected mode gets a 3 dp accent stroke and the
                // others a 1 dp border stroke, so moving the selection from one mode to another
                // swaps which card is outlined.
                appBackground {
                    GradientDrawable().apply {
                        setColor(palette.page)
                        cornerRadius = dp(12).toFloat()
                        setStroke(
                            dp(if (selected() == mode) 3 else 1),
                            if (selected() == mode) palette.accent
                            else palette.border,
                        )
                    }
                }
                // Header row: the mode label takes all leftover width through weight 1, leaving
                // the check text at its natural width on the right.
                addView(
                    LinearLayout(layout.context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            TextView(layout.context).apply {
                                text = mode.label; textSize = 16f
                                setTextColor(palette.text); typeface = Typeface.DEFAULT_BOLD
                            },
                            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                        )
                        addView(
                            TextView(layout.context).apply {
                                textSize = 13f
                                appTextColor { palette.muted }
                                appRefresh { text = if (selected() == mode) "✓ 已选择" else "选择" }
                            },
                        )
                    },
                )
                // Sample panel that previews this palette's panel, text, muted, hit, miss and
                // primary colors.
                addView(
                    LinearLayout(layout.context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(12), dp(10), dp(12), dp(10))
                        background = GradientDrawable().apply {
                            setColor(palette.panel); cornerRadius = dp(8).toFloat()
                        }
                        addView(
                            TextView(layout.context).apply {
                                text = "彩枢汇"; textSize = 14f; setTextColor(palette.text)
                            },
                        )
                        addView(
                            TextView(layout.context).apply {
                                text = "背景、文字、控件与图表同步调整"
                                textSize = 12f; setTextColor(palette.muted)
                                setPadding(0, dp(4), 0, dp(4))
                            },
                        )
                        addView(
                            LinearLayout(layout.context).apply {
                                addView(TextView(layout.context).apply { text = "● 中"; textSize = 14f; setTextColor(palette.hit) })
                                addView(TextView(layout.context).apply { text = "  ● 挂"; textSize = 14f; setTextColor(palette.miss) })
                                addView(TextView(layout.context).apply { text = "  ● 开／○ 关"; textSize = 14f; setTextColor(palette.text) })
                            },
                        )
                        addView(
                            View(layout.context).apply { setBackgroundColor(palette.primary) },
                            LinearLayout.LayoutParams(dp(62), dp(4)),
                        )
                    },
                    LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT,
                    ).apply { topMargin = dp(10) },
                )
                // The default entry applies the mode to every section; any other section stores
                // only mode.key for itself. The dialog then closes after 140 ms, and the isShowing
                // check skips dismiss if it has already closed.
                setOnClickListener {
                    if (section == "default") AppTheme.selectAll(mode)
                    else AppTheme.selectModule(section, mode.key)
                    refreshChoices()
                    postDelayed({
                        if (popup.isShowing) popup.dismiss()
                    }, 140)
                }
            }
            layout.addView(
                card,
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    WRAP_CONTENT,
                ).apply { topMargin = dp(10) },
            )
        }
        // Applies the mode that selected() reports for the current section to all sections, so a
        // per-section choice can be spread app-wide.
        layout.addView(
            Button(layout.context).apply {
                text = "所有板块统一使用此配色"
                appControlTheme()
                setOnClickListener {
                    AppTheme.selectAll(selected())
                    refreshChoices()
                }
            },
            LinearLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT,
            ),
        )
        // Passing "inherit" to selectModule drops the section's own choice. The refresh block
        // enables the button only for a non-default section that has an entry in modules.
        layout.addView(
            Button(layout.context).apply {
                text = "本板块跟随默认"
                appControlTheme()
                appRefresh {
                    isEnabled = section != "default" &&
                        AppTheme.appearanceProfile().modules.containsKey(section)
                }
                setOnClickListener {
                    AppTheme.selectModule(section, "inherit")
                    refreshChoices()
                }
            },
            LinearLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT,
            ),
        )
        NativeChartSettingsUi.label(
            layout,
            NativeChartPalette(),
            "背景与配色设置仅影响 APP，电脑版独立保存。聊天与我的默认清爽白，" +
                "仍可单独选择现有配色；展开功能与工具抽屉保持计算工具原版灰蓝。" +
                "K线图固定原版；中保持红色、挂保持蓝色；图片、票面与视频保留原色。",
        )
        // Hooks the status text into theme refreshes, so syncStatus shown in the label is re-read
        // whenever AppTheme refreshes views.
        statusLabel.appRefresh {
            refreshChoices()
        }
        // Fills the status once before AppTheme.sync runs; the appRefresh hook above keeps it
        // current when views refresh afterwards.
        refreshChoices()
        AppTheme.sync()
    }
}
