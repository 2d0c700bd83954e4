/*
 * Click listener for choosing a ratio fraction. It holds the activity, a Float fraction, a
 * TextView, a key, the trend chart view and four untyped maps fixed at construction. On each click
 * it passes them, with the clicked view, to NativeChartActivity.onRatioFractionClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.TextView

internal class NativeChartRatioFractionClickListener(
    private val activity: NativeChartActivity,
    private val fraction: Float,
    private val textView: TextView,
    private val key: String,
    private val trendView: NativeTrendChartView,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val thirdMap: Map<*, *>,
    private val fourthMap: Map<*, *>
) : View.OnClickListener {
    override fun onClick(view: View) {
        NativeChartActivity.onRatioFractionClick(
            activity,
            fraction,
            textView,
            key,
            trendView,
            firstMap,
            secondMap,
            thirdMap,
            fourthMap,
            view
        )
    }
}
