/*
 * Wraps loadAssetThumbnail in a function object that takes a view, a URL and a completion
 * callback, so it can be passed as a plain function.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView

private class LoadAssetThumbnailRef(private val receiver: NativeProfessionalMarketingActivity) : (ImageView, String, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(target: ImageView, url: String, onReady: (Result<Unit>) -> Unit) {
        receiver.loadAssetThumbnail(target, url, onReady)
    }
}
