/*
 * Deletes a voice or persona profile, or fakes a DELETING reply when the fixture flag is set, then
 * merges the returned profile and provider job into activity state, shows the job status and
 * redraws.
 */
package com.elvozo.app.nativeapp

import java.util.UUID

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.deleteProfile(profile: JSONObject) {
    val path = if (profile.optString("type") == "VOICE") "voice-profiles" else "persona-profiles"
    val response = if (reviewFixture) {
        JSONObject()
            .put("profile", JSONObject(profile.toString()).put("status", "DELETING"))
            .put("providerJob", JSONObject().put("id", UUID.randomUUID().toString()).put("status", "DELETING"))
    } else {
        // The key comes from the profile id, so repeated deletes of one profile share one key.
        idempotentRequest(
            "delete-${profile.getString("id")}",
            "delete-profile",
            "/api/business/ai-media/v1/$path/${profile.getString("id")}",
            "DELETE",
        )
    }
    response.optJSONObject("profile")?.let { replace(profiles, it) }
    response.optJSONObject("providerJob")?.let { rememberProviderJob(it) }
    status.text = "删除：${NativeAiMediaPolicy.statusLabel(response.optJSONObject("providerJob")?.optString("status").orEmpty())}"
    renderStep()
    resumeProviderJobs()
}
