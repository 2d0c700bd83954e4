/*
 * Adapts the activity's loadAssetThumbnail to a function taking an image view and a string.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView

internal class AssetThumbnailLoader(
    private val receiver: NativeProfessionalMarketingActivity
) : Function2<ImageView, String, Unit> {
    override fun invoke(image: ImageView, path: String) {
        receiver.loadAssetThumbnail(image, path)
    }
}
