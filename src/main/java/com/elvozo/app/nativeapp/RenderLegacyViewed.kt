/*
 * Marks a job as viewed under the id that rawJobId reads from it.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.renderLegacyViewed(job: JSONObject) {
    val id = rawJobId(job)
    markTaskViewed(id)
}
