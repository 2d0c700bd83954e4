/*
 * Shows a vertical single-choice list of video styles, with a confirm button that reports the
 * chosen style id. Each row pairs a radio with the style's label and summary. Tapping a row sets
 * selectedId, and renderSelection then repaints every row's radio, background and spoken
 * description. The confirm button hands selectedId to the confirmed callback. detachConfirmAction
 * can remove that button from this layout and return it to the caller.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import com.elvozo.app.nativeapp.NativeMarketingVideoStyle

/**
 * initialId is not checked against styles; if no style matches, no row starts checked, but
 * confirming still reports initialId.
 */
internal class NativeMarketingVideoStylePickerView(
    context: Context,
    private val styles: List<NativeMarketingVideoStyle>,
    initialId: String,
    private val confirmed: (String) -> Unit,
) : LinearLayout(context) {
    private val ui = NativeMarketingCreateUi(context)
    /**
     * Both maps are keyed by style id; a duplicate id replaces the earlier entry, so that earlier
     * row is no longer repainted.
     */
    private val rows = linkedMapOf<String, LinearLayout>()
    private val radios = linkedMapOf<String, RadioButton>()
    private var selectedId = initialId
    private val confirm: Button

    init {
        orientation = VERTICAL
        setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(8))
        styles.forEachIndexed { index, style ->
            val radio = RadioButton(context).apply {
                // The radio ignores taps and is hidden from accessibility, so the whole row acts
                // as one target and speaks its state through its content description.
                isClickable = false
                isFocusable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(ui.colors.accent, ui.colors.muted),
                )
            }
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(68)
                isClickable = true
                isFocusable = true
                setPadding(ui.dp(8), ui.dp(8), ui.dp(10), ui.dp(8))
                addView(radio, LayoutParams(ui.dp(40), ui.dp(48)))
                addView(
                    LinearLayout(context).apply {
                        orientation = VERTICAL
                        addView(ui.heading(style.label, 15f))
                        addView(ui.caption(style.summary).apply {
                            textSize = 12f
                            setPadding(0, ui.dp(4), 0, 0)
                        })
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = ui.dp(4)
                    },
                )
                contentDescription = "${style.label}，${style.summary}"
                setOnClickListener {
                    selectedId = style.id
                    renderSelection()
                }
            }
            rows[style.id] = row
            radios[style.id] = radio
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            // Dividers go only between rows, so three styles get two dividers. The 48dp start
            // margin equals the row's 8dp left padding plus the 40dp radio, so each line starts
            // under the text column.
            if (index < styles.lastIndex) {
                addView(View(context).apply {
                    setBackgroundColor(ui.colors.border)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1)).apply {
                    marginStart = ui.dp(48)
                })
            }
        }
        // The lambda reads selectedId when tapped, so it reports the latest row choice.
        val primary = ui.primaryButton("使用此风格") {
            confirmed(selectedId)
        }
        primary.contentDescription = "使用选中的视频风格"
        confirm = primary
        addView(primary, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(46)).apply {
            topMargin = ui.dp(10)
        })
        // This first pass checks the initialId row before any tap.
        renderSelection()
    }

    /**
     * The returned button keeps its click handler, so wherever the caller places it, it still
     * reports this view's selection.
     */
    fun detachConfirmAction(): Button {
        removeView(confirm)
        return confirm
    }

    private fun renderSelection() {
        rows.forEach { (id, row) ->
            val active = id == selectedId
            radios.getValue(id).isChecked = active
            row.isSelected = active
            row.background = if (active) {
                ui.surface(ui.colors.wash, ui.colors.accent, 6)
            } else {
                ColorDrawable(Color.TRANSPARENT)
            }
            // The lookup always finds a match because every key came from styles; with duplicate
            // ids it takes the first style's text.
            val style = styles.first { it.id == id }
            row.contentDescription = "${style.label}，${style.summary}，${if (active) "已选择" else "未选择"}"
        }
    }
}
