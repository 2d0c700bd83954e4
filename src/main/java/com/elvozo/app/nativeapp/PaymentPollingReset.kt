/*
 * Resets the draft after payment for this id, then watches the video job.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.resetDraftAndWatchVideo(id: String) { resetDraftAfterPayment(id); watchVideoJob(id) }
