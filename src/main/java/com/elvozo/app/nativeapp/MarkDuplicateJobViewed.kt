/*
 * Marks the task behind a job JSON object as viewed, using the activity's raw job id.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun markDuplicateJobViewed(
    activity: NativeProfessionalMarketingActivity,
    job: JSONObject
) {
    val jobId = activity.rawJobId(job)
    activity.markTaskViewed(jobId)
}
