/*
 * Only the cover id "fc-lucky" gets a 1.10 zoom; any other id, including null, receives the
 * default presentation.
 */
package com.elvozo.app.nativeapp.marketing

/**
 * 按封面 id 选择海报的裁切焦点、缩放与亮度。
 */
internal object NativeMarketingPosterPolicy {
    fun forCover(coverId: String? = null): NativeMarketingPosterPresentation {
        return if (coverId == "fc-lucky") {
            NativeMarketingPosterPresentation(zoom = 1.10f)
        } else {
            NativeMarketingPosterPresentation()
        }
    }
}
