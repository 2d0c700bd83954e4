/*
 * Builds a two-row chart header: a 48dp navigation row with back and more icon buttons around the
 * game and chart-type pickers, then a 48dp quick-control row and a 1dp bottom border. The
 * constructor lambdas are wired directly to clicks. update sets the picker texts from display-name
 * lookups and rebuilds the quick row from a list of Control values each time it runs. anchor finds
 * a quick slot by key, so it only succeeds after an update that included that key. All colors go
 * through theme helper lambdas reading the palette p or AppTheme.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appCompoundDrawables
import com.elvozo.app.theme.appImageDrawable
import com.elvozo.app.theme.appTextColor

class NativeChartChrome(
    private val activity: Activity,
    back: () -> Unit,
    game: () -> Unit,
    view: () -> Unit,
    more: () -> Unit
) : LinearLayout(activity) {
    /**
     * Must stay declared above gameButton and viewButton: property initializers run in declaration
     * order, and choice reads p while building those buttons.
     */
    private val p = NativeChartPalette()
    val navigation = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    val gameButton = choice("选择彩种", game)
    val viewButton = choice("选择图表类型", view)
    /**
     * Quick-control row; update discards and recreates all of its children on every call.
     */
    private val quick = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(6), 0)
    }

    /**
     * key becomes the slot tag that anchor searches for. label and value together form the spoken
     * description, and dropdown adds a trailing down arrow.
     */
    data class Control(
        val key: String,
        val label: String,
        val value: String,
        val action: () -> Unit,
        val dropdown: Boolean = true
    )

    /**
     * The addView order sets the vertical stacking: navigation row, quick row, border.
     */
    init {
        orientation = VERTICAL
        appBackgroundColor(this) { AppTheme.current.chartHeader }
        navigation.addView(
            NativeChartSettingsUi.iconButton(activity, p, "back", "返回", back),
            LayoutParams(dp(48), dp(48))
        )
        val centerRegion = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        /**
         * Zero width with weight 1 makes the two pickers split the center region equally on either
         * side of the divider.
         */
        centerRegion.addView(gameButton, LayoutParams(0, dp(48), 1f))
        val dot = View(activity).apply { appBackgroundColor(this) { p.border } }
        centerRegion.addView(dot, LayoutParams(dp(1), dp(16)).apply {
            marginStart = dp(4)
            marginEnd = dp(4)
        })
        centerRegion.addView(viewButton, LayoutParams(0, dp(48), 1f))
        /**
         * The center region takes whatever width is left after the two fixed 48dp icon buttons.
         */
        navigation.addView(centerRegion, LayoutParams(0, dp(48), 1f))
        navigation.addView(
            NativeChartSettingsUi.iconButton(activity, p, "more", "图表设置", more),
            LayoutParams(dp(48), dp(48))
        )
        addView(navigation, LayoutParams(-1, dp(48)))
        appBackgroundColor(quick) { p.background }
        addView(quick, LayoutParams(-1, dp(48)))
        val quickBorder = View(activity).apply { appBackgroundColor(this) { p.border } }
        addView(quickBorder, LayoutParams(-1, dp(1)))
    }

    /**
     * The arrow sits in the third slot of the left, top, right, bottom compound array, so it
     * trails the single-line, end-ellipsized text.
     */
    private fun choice(description: String, action: () -> Unit): TextView =
        TextView(activity).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), 0, dp(4), 0)
            isFocusable = true
            contentDescription = description
            appTextColor(this) { p.text }
            appBackground(this) { NativeChartSettingsUi.ripple(p, dp(8)) }
            appCompoundDrawables(this) {
                arrayOf(
                    null, null,
                    NativeChartSettingsUi.icon(activity, "down", p.secondary, 12), null
                )
            }
            compoundDrawablePadding = dp(3)
            setOnClickListener { action() }
        }

    /**
     * first throws NoSuchElementException when game or view matches no id in
     * NativeDesktopTrendData. Matching uses each pair's first element, and the displayed text
     * comes from its second.
     */
    fun update(game: String, view: String, controls: List<Control>, enabled: Boolean = true) {
        gameButton.text = NativeDesktopTrendData.games.first { it.first == game }.second
        viewButton.text = NativeDesktopTrendData.chartViews.first { it.first == view }.second
        // Clearing first keeps repeated calls from stacking duplicate slots.
        quick.removeAllViews()
        controls.forEach { control ->
            val slot = LinearLayout(activity).apply {
                gravity = Gravity.CENTER
                isFocusable = true
                isEnabled = enabled
                // Disabled slots are drawn at 45% opacity.
                alpha = if (enabled) 1f else 0.45f
                setPadding(dp(3), 0, dp(3), 0)
                // Child texts are hidden from accessibility, so screen readers announce only this
                // joined label-and-value phrase.
                contentDescription = control.label + "，当前" + control.value
                // Uses the same prefix that anchor searches for.
                tag = "chart-quick:" + control.key
                appBackground(this) { NativeChartSettingsUi.ripple(p, dp(8)) }
                setOnClickListener { control.action() }
            }
            // Narrow screens or large font scales hide labels when there are more than three controls.
            val compact = resources.displayMetrics.run { widthPixels / density < 380f } ||
                resources.configuration.fontScale > 1.1f
            // An empty label is never shown, whatever the width.
            val showLabels = control.label.isNotEmpty() &&
                (controls.size <= 3 || !compact)

            if (showLabels) {
                slot.addView(TextView(activity).apply {
                    text = control.label
                    textSize = 11f
                    appTextColor(this) { p.secondary }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(-2, -2).apply { marginEnd = dp(3) })
            }
            slot.addView(TextView(activity).apply {
                text = control.value
                textSize = 13f
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                appTextColor(this) { NativeChartSettingsUi.controlAccent(activity, p) }
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(0, -2, 1f))
            if (control.dropdown) {
                slot.addView(ImageView(activity).apply {
                    appImageDrawable(this) { NativeChartSettingsUi.icon(activity, "down", p.secondary, 10) }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(dp(10), dp(10)).apply { marginStart = dp(3) })
            }
            // Every slot gets an equal share of the row width.
            quick.addView(slot, LayoutParams(0, dp(48), 1f).apply {
                marginStart = dp(2)
                marginEnd = dp(2)
            })
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException when the last update created no slot with
     * this key.
     */
    fun anchor(key: String): View = requireNotNull(quick.findViewWithTag<View>("chart-quick:$key"))

    private fun dp(value: Int): Int = NativeChartSettingsUi.dp(activity, value)
}
