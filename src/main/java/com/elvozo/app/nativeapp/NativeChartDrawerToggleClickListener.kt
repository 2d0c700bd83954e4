/*
 * Click listener that captures the drawer's expanded flag as a mutable Ref.BooleanRef box, plus
 * the layout, activity, report and button, and forwards them with the clicked view to
 * NativeChartActivity.onDrawerToggleClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class NativeChartDrawerToggleClickListener(
    private val expanded: Ref.BooleanRef,
    private val layout: LinearLayout,
    private val activity: NativeChartActivity,
    private val report: NativeChartReport,
    private val button: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        NativeChartActivity.onDrawerToggleClick(
            expanded,
            layout,
            activity,
            report,
            button,
            view
        )
    }
}
