/*
 * Caps a ScrollView's measured height at a fraction of the display height, whatever height the
 * parent offers.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.ScrollView
import kotlin.math.min

// Keeps the dialog content no taller than 56% of the screen.
internal class NativeStoreSettingsDialogScroller(
    activity: NativeStoreSettingsActivity,
) : ScrollView(activity) {
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val screenCap = (resources.displayMetrics.heightPixels * 0.56f).toInt()
        // A zero size (such as under UNSPECIFIED) falls back to the screen cap. For example, on a
        // 2000 px screen the cap is 1120, so a parent offering 1500 gets AT_MOST 1120.
        val incomingMax =
            View.MeasureSpec
                .getSize(heightMeasureSpec)
                .takeIf { it > 0 } ?: screenCap
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(min(screenCap, incomingMax), View.MeasureSpec.AT_MOST),
        )
    }
}
