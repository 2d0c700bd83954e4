/*
 * Calls the activity's readRecords and returns its OptionalLoad of records as is.
 */
package com.elvozo.app.nativeapp

private class NativePromotionRecordsRequest(
    private val activity: NativePromotionActivity,
) {
    suspend operator fun invoke(): NativePromotionActivity.OptionalLoad<NativePromotionRecords> =
        activity.readRecords()
}
