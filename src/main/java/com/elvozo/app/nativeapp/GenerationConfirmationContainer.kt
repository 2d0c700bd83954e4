/*
 * A LinearLayout that bounds its own measured height so that confirmation content fits a
 * bottom-sheet area of the screen.
 */
package com.elvozo.app.nativeapp

import android.widget.LinearLayout

private class GenerationConfirmationContainer(activity: NativeProfessionalMarketingActivity) : LinearLayout(activity) {
    // Caps the container at 88% of the screen height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bottomSheetHeight = (resources.displayMetrics.heightPixels * 0.88f).toInt()
        // Takes the smaller of the parent's offer and the cap, and uses AT_MOST so content may be
        // shorter; a 2000px screen caps at 1760px.
        val boundedHeight = MeasureSpec.makeMeasureSpec(minOf(MeasureSpec.getSize(heightMeasureSpec), bottomSheetHeight), MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, boundedHeight)
    }
}
