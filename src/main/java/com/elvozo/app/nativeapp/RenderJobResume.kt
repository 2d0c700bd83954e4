/*
 * Resumes a job by id, keeps the returned object as the selected job, merges it, redraws the
 * screen and starts tracking it.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.renderJobResume(id: String) {
    val payload = api.objectApi("/jobs/$id/resume", JSONObject()) as JSONObject
    selectedJob = payload
    mergeJob(selectedJob!!)
    render()
    track(selectedJob!!)
}
