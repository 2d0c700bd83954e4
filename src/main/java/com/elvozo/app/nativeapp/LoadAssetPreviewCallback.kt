/*
 * Hands the image view, source and result callback straight to loadAssetThumbnail without changing
 * them.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView

internal fun NativeProfessionalMarketingActivity.loadAssetPreviewCallback(
    imageView: ImageView,
    source: String,
    onResult: (Result<Unit>) -> Unit,
) {
    loadAssetThumbnail(imageView, source, onResult)
}
