/*
 * Wraps the activity's comparison-page export as a (View) -> Unit callback.
 */
package com.elvozo.app.nativeapp

import android.view.View

internal class ComparisonPageExporter(
    private val activity: NativeChartActivity,
) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.exportComparisonPage(view)
    }
}
