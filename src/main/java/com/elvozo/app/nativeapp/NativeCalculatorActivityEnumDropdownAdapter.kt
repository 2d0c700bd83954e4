/*
 * Renders each enum option for a spinner as a single-line TextView. The closed form is compact and
 * shows an arrow marker. Dropdown rows are taller and highlight the current value. Both adapter
 * callbacks share one builder, which sets sizes, colors and styling from the dropdown flag and the
 * activity's palette.
 */
package com.elvozo.app.nativeapp

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor

internal class NativeCalculatorActivityEnumDropdownAdapter(
    private val activity: NativeCalculatorActivity,
    private val options: List<String>,
    private val current: String
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_spinner_item,
    options
) {
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): TextView = optionView(position, dropdown = false)

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): TextView = optionView(position, dropdown = true)

    /**
     * A fresh TextView is built on every call, ignoring convertView, and contentDescription keeps
     * the option name without the arrow.
     */
    private fun optionView(position: Int, dropdown: Boolean): TextView = TextView(activity).apply {
        text = options[position] + if (dropdown) "" else "  ▾"
        contentDescription = options[position]
        textSize = if (dropdown) 15f else 13f
        gravity = (if (dropdown) Gravity.START else Gravity.CENTER_HORIZONTAL) or Gravity.CENTER_VERTICAL
        includeFontPadding = false
        setPadding(activity.dp(10), 0, activity.dp(10), 0)
        // Rows are 48dp in the list and compactHeight when closed, applied as both minimum and
        // layout height.
        minHeight = if (dropdown) activity.dp(48) else activity.compactHeight
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = if (dropdown) {
            AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(48)
            )
        } else {
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.compactHeight
            )
        }
        val palette = activity.calculatorPalette
        appTextColor {
            // Without a palette the text uses activity.text. With one, the current option in the
            // dropdown takes the selected ink, and everything else takes the panel ink.
            if (dropdown && options[position] == current) {
                palette?.selected?.ink ?: activity.text
            } else palette?.panel?.ink ?: activity.text
        }
        if (dropdown && options[position] == current && palette != null) {
            appBackground { activity.swatchBackground(palette.selected, 5) }
        }
        // Bold marks the current option in both the closed and dropdown forms.
        typeface = if (options[position] == current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
