/*
 * Activity-scoped callback that fills an ImageView using the given string.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView

internal typealias AssetThumbnailLoader = NativeProfessionalMarketingActivity.(ImageView, String) -> Unit
