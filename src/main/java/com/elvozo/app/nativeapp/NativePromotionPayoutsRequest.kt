/*
 * Calls the activity's readPayouts and returns that OptionalLoad of a payout page unchanged.
 */
package com.elvozo.app.nativeapp

private class NativePromotionPayoutsRequest(
    private val activity: NativePromotionActivity,
) {
    suspend operator fun invoke(): NativePromotionActivity.OptionalLoad<NativePromotionPayoutPage> =
        activity.readPayouts()
}
