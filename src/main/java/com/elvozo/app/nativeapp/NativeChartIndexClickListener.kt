/*
 * Click listener for choosing an index. It holds the activity, the index, a TextView, a key, the
 * trend chart view and four untyped maps fixed at construction. On each click it passes all of
 * them, plus the clicked view, unchanged to NativeChartActivity.onIndexSelectClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.TextView

internal class NativeChartIndexClickListener(
    private val activity: NativeChartActivity,
    private val index: Int,
    private val textView: TextView,
    private val key: String,
    private val trendView: NativeTrendChartView,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val thirdMap: Map<*, *>,
    private val fourthMap: Map<*, *>
) : View.OnClickListener {
    override fun onClick(view: View) {
        NativeChartActivity.onIndexSelectClick(
            activity,
            index,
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
