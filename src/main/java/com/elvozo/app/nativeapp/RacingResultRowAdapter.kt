/*
 * Shows each racing result string as one TextView row. It reuses a recycled view when it is a
 * TextView and otherwise asks the activity's row factory for a new one.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Resource id 0 is passed because getView builds every row itself.
 */
internal class RacingResultRowAdapter(
    private val activity: NativeCalculatorActivity,
    rows: List<String>
) : ArrayAdapter<String>(activity, 0, rows) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (convertView as? TextView
            ?: NativeCalculatorActivity.racingResultWindowNewRow(activity)).apply {
            text = getItem(position)
        }
}
