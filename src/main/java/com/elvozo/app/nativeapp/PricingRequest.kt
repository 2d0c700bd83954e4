/*
 * Suspends on readLotteryPricing and passes its pricing load straight back.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.pricingRequest(): NativeAccountActivity.LotteryPricingLoad {
    return readLotteryPricing()
}
