/*
 * Invoking this object calls the activity's readInvitation and returns its OptionalLoad of the
 * invitation unchanged.
 */
package com.elvozo.app.nativeapp

private class NativePromotionInvitationRequest(
    private val activity: NativePromotionActivity,
) {
    suspend operator fun invoke(): NativePromotionActivity.OptionalLoad<NativePromotionInvitation> =
        activity.readInvitation()
}
