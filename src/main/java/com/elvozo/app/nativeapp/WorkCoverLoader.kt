/*
 * Activity-scoped callback that loads an image for a marketing result into an ImageView, reporting
 * the outcome as a Result.
 */
package com.elvozo.app.nativeapp

import android.widget.ImageView
import com.elvozo.app.nativeapp.marketing.NativeMarketingResult

internal typealias WorkCoverLoader = NativeProfessionalMarketingActivity.(
    NativeMarketingResult,
    ImageView,
    (Result<Unit>) -> Unit,
) -> Unit
