/*
 * Confirms a prechecked video job for generation. In studio mode with a live backend, it first
 * resolves the self-avatar and cloned-voice route and insists that route is available. It then
 * builds a finished fixture result or POSTs the confirmation with revision and confirmationHash.
 * Finally it stores the result and updates the screen.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.confirmGenerateRequest(job: JSONObject) {
    if (studioMode && !reviewFixture) {
        val route = request(
            "/api/business/marketing-creation/v1/generation-routes/resolve",
            "POST",
            JSONObject()
                .put("appearanceMode", "SELF_AVATAR")
                .put("voiceMode", "CLONED")
        ) as JSONObject
        // require throws with the message shown, so no confirm request is sent unless the route is
        // exactly WAN_SELF_AVATAR_CLONED_VOICE and marked available.
        require(
            route.optString("route") == "WAN_SELF_AVATAR_CLONED_VOICE" &&
                route.optBoolean("available")
        ) { "本人形象路线不可用" }
    }
    // In fixture mode nothing goes to the backend: the job becomes EXPORT_READY with revision plus
    // one, a passed POSTCHECK review and one INFO label finding at second 3.
    val updated = if (reviewFixture) {
        JSONObject(job.toString())
            .put("status", "EXPORT_READY")
            .put("revision", job.optLong("revision") + 1L)
            .put("outputRef", "review-fixture")
            .put("outputHash", "a".repeat(64))
            .put("reviews", JSONArray().put(
                JSONObject().put("stage", "POSTCHECK").put("status", "PASSED")
                    .put("findings", JSONArray().put(JSONObject()
                        .put("dimension", "LABEL").put("severity", "INFO")
                        .put("evidence", "第3秒检查AI生成标识")
                        .put("location", JSONObject().put("seconds", 3)))),
            ))
    } else {
        val path = "/api/business/ai-media/v1/video-jobs/${job.getString("id")}/confirm"
        request(
            path = path, method = "POST",
            payload = JSONObject().put("expectedVersion", job.getLong("revision"))
                .put("confirmationHash", job.getString("confirmationHash")),
        ) as JSONObject
    }
    replace(jobs, updated); currentJob = updated; persistFixtureJob(updated)
    status.text = "生成：${NativeAiMediaPolicy.statusLabel(updated.optString("status"))}"
    // Only these three statuses move the screen to the review step; any other status leaves step
    // as it is.
    if (updated.optString("status") in setOf("EXPORT_READY", "QUARANTINED", "REVIEW_REQUIRED")) step = "review"
    updateTabs(); renderStep(); resumePolling()
}
