/*
 * Click listener for submitting a search. It holds a key, the EditText input, a TextView, the
 * trend chart view, the activity, a label and one value map, and on each click forwards them with
 * the clicked view to NativeChartActivity.onSearchSubmitClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.EditText
import android.widget.TextView

internal class NativeChartSearchClickListener(
    private val key: String,
    private val input: EditText,
    private val textView: TextView,
    private val trendView: NativeTrendChartView,
    private val activity: NativeChartActivity,
    private val label: String,
    private val valueMap: Map<*, *>
) : View.OnClickListener {
    override fun onClick(view: View) {
        NativeChartActivity.onSearchSubmitClick(
            key,
            input,
            textView,
            trendView,
            activity,
            label,
            valueMap,
            view
        )
    }
}
