/*
 * Builds the video-job body from a consent subject and a draft. It gets the job from a fixture or
 * from an idempotent backend POST, records it as the current and active job, and shows its
 * precheck status.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.createVideoJobRequest(
    consent: JSONObject,
    draft: NativeAiMediaDraft,
) {
    // Lines are trimmed and blank ones dropped; for example "a", an empty line and " b " give
    // ["a","b"].
    val subtitles = JSONArray(draft.subtitles.lines().map { it.trim() }.filter { it.isNotEmpty() })
    val body = JSONObject()
        .put("subjectId", consent.getString("subjectId"))
        .put("title", draft.title.trim())
        .put("script", draft.script.trim())
        .put("subtitlePlan", subtitles)
        .put("targetChannel", draft.channel)
        .put("explicitLabelText", draft.label.trim())
        .put("rationalNoticeText", draft.notice.trim())
        .put("voiceProfileId", draft.voiceProfileId)
        .put("personaProfileId", draft.personaProfileId)
        .put("assetIds", JSONArray().put(draft.sourceAssetId))
    val job = if (reviewFixture) {
        fixtureVideoJob(draft)
    } else {
        // The key depends only on the serialized body, so resubmitting an identical draft reuses
        // the same key.
        val idem = "video-" + sha256(body.toString())
        idempotentRequest(idem, "video-precheck", "/api/business/ai-media/v1/video-jobs", "POST", body) as JSONObject
    }
    replace(jobs, job, true); currentJob = job; persistFixtureJob(job)
    if (studioMode) intent.putExtra("ai_media_marketing_job", job.getString("id"))
    // The id is saved as activeJobId, and apply writes it to storage asynchronously.
    prefs.edit().putString("activeJobId", job.getString("id")).apply()
    status.text = "预检：${NativeAiMediaPolicy.statusLabel(job.optString("status"))}"
    renderStep()
}
