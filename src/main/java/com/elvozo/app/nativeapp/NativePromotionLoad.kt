/*
 * Fetches records, payouts and the invitation in parallel and bundles them into one Triple in that
 * fixed order.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private class NativePromotionLoad(
    private val activity: NativePromotionActivity,
) {
    suspend operator fun invoke():
        Triple<
            NativePromotionActivity.OptionalLoad<NativePromotionRecords>,
            NativePromotionActivity.OptionalLoad<NativePromotionPayoutPage>,
            NativePromotionActivity.OptionalLoad<NativePromotionInvitation>,
            > = coroutineScope {
        // The three reads run concurrently and are awaited in order.
        val records = async { activity.readRecords() }
        val payouts = async { activity.readPayouts() }
        val invitation = async { activity.readInvitation() }
        // coroutineScope returns only after all three reads finish, and an exception thrown by any
        // read cancels the other two and propagates from invoke.
        Triple(records.await(), payouts.await(), invitation.await())
    }
}
