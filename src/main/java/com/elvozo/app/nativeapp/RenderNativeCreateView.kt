/*
 * Exposes the activity's loadAssetThumbnail as a function taking an image view and a string.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView

internal fun NativeProfessionalMarketingActivity.renderNativeCreateView(): (ImageView, String) -> Unit =
    this::loadAssetThumbnail
