/*
 * Clamps a pan offset so larger scaled content never leaves a gap inside the viewport.
 */
package com.elvozo.app.nativeapp.marketing

internal object NativeMarketingCropPolicy {
  fun clampTranslation(desired: Float, viewport: Float, scaledContent: Float): Float {
    require(desired.isFinite() && viewport.isFinite() && scaledContent.isFinite()) { "Crop geometry must be finite" }
    require(viewport > 0f && scaledContent > 0f) { "Crop dimensions must be positive" }
    // Viewport 100 and content 250 allow -150..0, while content 80 pins the offset to 0.
    return desired.coerceIn((viewport - scaledContent).coerceAtMost(0f), 0f)
  }
}
