/*
 * Suspends on readPromotion and passes its promotion load straight back.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.promotionRequest(): NativeAccountActivity.PromotionLoad {
    return readPromotion()
}
