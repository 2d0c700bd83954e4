/*
 * Shows a popup grid of choices below an anchor view and reports the picked value through a
 * callback. The popup is sized to the visible window and laid out in columns. The grid sits in a
 * scroll view capped at 60% of the display height. Each button closes the popup before calling the
 * callback. The option equal to the current selection gets accent colouring and an extra
 * accessibility marker.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor

object NativeChartQuickMenu {
    fun <T> show(
        activity: Activity,
        anchor: View,
        title: String,
        options: List<Pair<T, String>>,
        selected: T,
        choose: (T) -> Unit
    ): PopupWindow {
        val palette = NativeChartPalette()
        fun dp(value: Int): Int = NativeChartSettingsUi.dp(activity, value)
        val displayFrame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(displayFrame)
        // The width is 320dp, but it shrinks to leave 16dp of margin on narrow displays.
        val width = minOf(dp(320), displayFrame.width() - dp(16))
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
            appBackground {
                NativeChartSettingsUi.surface(palette.panel, dp(16))
            }
            NativeChartSettingsUi.label(this, palette, title)
        }
        // Exactly ten options get five columns, making two rows of five; any other count uses two
        // columns.
        val columns = if (options.size == 10) 5 else 2
        val grid = GridLayout(activity).apply {
            columnCount = columns
        }
        // Button height grows with the system font scale and is never below 48dp; at scale 1.5 it
        // is 63dp.
        val buttonHeight = maxOf(dp(48), (dp(42) * activity.resources.configuration.fontScale).toInt())
        // The popup is built before the buttons so that their click listeners can dismiss it.
        val popup = PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = dp(10).toFloat()
            setBackgroundDrawable(NativeChartSettingsUi.surface(palette.panel, dp(16)))
        }
        options.forEachIndexed { index, (value, label) ->
            val active = value == selected
            grid.addView(
                Button(
                    activity,
                    null,
                    android.R.attr.borderlessButtonStyle
                ).apply {
                    text = label
                    // The accessibility label gets an appended marker only for the active option.
                    contentDescription = label + if (active) "，已选" else ""
                    isAllCaps = false
                    textSize = 14f
                    minWidth = 0
                    minimumWidth = 0
                    setPadding(dp(3), 0, dp(3), 0)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    appTextColor {
                        if (active) {
                            NativeChartSettingsUi.controlAccent(activity, palette)
                        } else {
                            palette.text
                        }
                    }
                    appBackground {
                        NativeChartSettingsUi.ripple(palette, dp(10), active)
                    }
                    setOnClickListener {
                        popup.dismiss()
                        choose(value)
                    }
                },
                GridLayout.LayoutParams().apply {
                    columnSpec = GridLayout.spec(index % columns, GridLayout.FILL)
                    rowSpec = GridLayout.spec(index / columns)
                    // Cell width splits the popup width after 24dp of padding and the gaps between
                    // columns; for example, 320dp with 2 columns gives (320-24-4)/2 = 146dp.
                    this.width = (width - dp(24) - dp(4) * (columns - 1)) / columns
                    height = buttonHeight
                    // Only columns before the last get a right gap, so each row fits the computed
                    // width.
                    rightMargin = if (index % columns < columns - 1) dp(4) else 0
                    topMargin = dp(4)
                }
            )
        }
        // Scroll height is the row count rounded up times the row height, capped at 60% of the
        // display height; 7 options in 2 columns give 4 rows.
        content.addView(
            ScrollView(activity).apply {
                addView(grid)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                minOf(
                    (options.size + columns - 1) / columns * (buttonHeight + dp(4)),
                    (displayFrame.height() * 0.6f).toInt()
                )
            )
        )
        // The popup appears 4dp below the anchor and is returned so the caller can dismiss it
        // later.
        popup.showAsDropDown(anchor, 0, dp(4))
        return popup
    }
}
