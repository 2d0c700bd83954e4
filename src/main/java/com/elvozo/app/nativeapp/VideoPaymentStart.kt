/*
 * Starts payment for a video job by delegating to payForVideo.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.startVideoPayment(job: JSONObject) { payForVideo(job) }
