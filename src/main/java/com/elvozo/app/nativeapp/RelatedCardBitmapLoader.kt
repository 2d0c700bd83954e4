/*
 * Binds a related-card image URL to the detail activity, so invoking it suspends on loadBitmap.
 */
package com.elvozo.app.nativeapp

internal class RelatedCardBitmapLoader(
    private val activity: NativeLearningDetailActivity,
    private val url: String,
) {
    suspend operator fun invoke(): android.graphics.Bitmap? =
        activity.loadBitmap(url)
}
