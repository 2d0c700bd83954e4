/*
 * Click listener for choosing a key category. It holds the activity, a key, a TextView, a label,
 * the trend chart view and four untyped maps fixed at construction. On each click it passes them,
 * plus the clicked view, to NativeChartActivity.onKeyCategoryClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.TextView

internal class NativeChartKeyCategoryClickListener(
    private val activity: NativeChartActivity,
    private val key: String,
    private val textView: TextView,
    private val label: String,
    private val trendView: NativeTrendChartView,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val thirdMap: Map<*, *>,
    private val fourthMap: Map<*, *>
) : View.OnClickListener {
    override fun onClick(view: View) {
        NativeChartActivity.onKeyCategoryClick(
            activity,
            key,
            textView,
            label,
            trendView,
            firstMap,
            secondMap,
            thirdMap,
            fourthMap,
            view
        )
    }
}
