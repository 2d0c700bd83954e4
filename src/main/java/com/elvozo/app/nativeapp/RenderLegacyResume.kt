/*
 * Resumes a job by id, then redraws and tracks it, but unlike renderJobResume never merges it.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.renderLegacyResume(id: String) {
    selectedJob = api.objectApi("/jobs/$id/resume", JSONObject()) as JSONObject
    render()
    track(selectedJob!!)
}
