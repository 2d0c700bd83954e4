package com.elvozo.app.nativeapp

import android.view.View
import android.widget.ScrollView

// Limits the form height to 52% of the screen height (or the given size, if smaller).
class FormView internal constructor(activity: NativeStoreActivity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // On a 2000-pixel-tall screen the cap is 1040 pixels.
        val maxHeight = (resources.displayMetrics.heightPixels * 0.52f).toInt()
        // A size of 0 means the parent gave no bound, so the cap alone applies.
        val measuredLimit = View.MeasureSpec.getSize(heightMeasureSpec).takeIf { it > 0 } ?: maxHeight
        // AT_MOST lets short forms stay short instead of filling the cap.
        val finalSpec = View.MeasureSpec.makeMeasureSpec(minOf(maxHeight, measuredLimit), View.MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, finalSpec)
    }
}
