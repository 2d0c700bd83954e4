/*
 * Binds a cover URL to the detail activity, so calling the instance suspends on its loadBitmap.
 */
package com.elvozo.app.nativeapp

internal class AddCoverBitmapLoader(
    private val activity: NativeLearningDetailActivity,
    private val url: String,
) {
    suspend operator fun invoke(): android.graphics.Bitmap? =
        activity.loadBitmap(url)
}
