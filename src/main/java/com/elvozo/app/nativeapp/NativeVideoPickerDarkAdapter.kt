/*
 * Spinner adapter for NativeVideoPickerActivity that shows its strings as light text on a dark
 * teal background, both in the closed spinner and in its dropdown list. Each override lets
 * ArrayAdapter inflate or recycle the row first and then recolors it.
 */
package com.elvozo.app.nativeapp

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class NativeVideoPickerDarkAdapter(
    activity: NativeVideoPickerActivity,
    values: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because the platform's simple_spinner_dropdown_item layout has a text
        // view as its root; colors are set on every call because recycled rows come back through
        // convertView.
        val view = super.getView(position, convertView, parent) as TextView
        view.setTextColor(Color.rgb(229, 239, 242)); view.setBackgroundColor(Color.rgb(16, 35, 44)); return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        view.setTextColor(Color.rgb(229, 239, 242)); view.setBackgroundColor(Color.rgb(16, 35, 44)); return view
    }
}
