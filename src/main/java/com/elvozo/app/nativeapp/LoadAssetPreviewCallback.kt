/*
 * Hands the image view, source and result callback straight to loadAssetPreview without changing
 * them.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView

private fun NativeProfessionalMarketingActivity.loadAssetPreviewCallback(
    imageView: ImageView,
    source: String,
    onResult: (Result<Unit>) -> Unit,
) {
    loadAssetPreview(imageView, source, onResult)
}
