/*
 * Focal image view that applies the cover presentation from NativeMarketingPosterPolicy, at
 * construction and again for any cover id.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context

internal class NativeMarketingCoverImageView(context: Context) : NativeMarketingFocalImageView(context) {
    init {
        applyCoverStandard()
    }

    fun applyCoverStandard(coverId: String? = null) {
        applyPresentation(NativeMarketingPosterPolicy.forCover(coverId))
    }
}
