/*
 * Cancels a generation job: review-fixture mode marks a local copy CANCEL_PENDING with revision
 * plus one, while a live backend gets a cancel POST carrying the revision as expectedVersion;
 * either result then replaces the stored job and resumes polling.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.confirmCancelGenerationRequest(job: JSONObject) {
    // Parsing job.toString() makes a separate object, so the put calls leave the caller's job
    // unchanged.
    val updated = if (reviewFixture) JSONObject(job.toString())
        .put("status", "CANCEL_PENDING")
        .put("revision", job.optLong("revision") + 1L)
    else {
        val path = "/api/business/ai-media/v1/video-jobs/${job.getString("id")}/cancel"
        request(
            path = path,
            method = "POST",
            payload = JSONObject().put("expectedVersion", job.getLong("revision"))
        ) as JSONObject
    }
    replace(jobs, updated)
    currentJob = updated
    persistFixtureJob(updated)
    status.text = "生成：${NativeAiMediaPolicy.statusLabel(updated.optString("status"))}"
    renderStep()
    resumePolling()
}
