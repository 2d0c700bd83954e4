/*
 * Creates a voice or persona profile from one consented subject and one selected asset, then
 * stores the returned profile, tracks any provider job, and resumes polling.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.submitProfile(
    type: String,
    consent: JSONObject,
    selected: JSONObject,
) {
    // Any type other than VOICE goes to the persona endpoint.
    val endpoint = if (type == "VOICE") "voice-profiles" else "persona-profiles"
    val payload = JSONObject()
        .put("subjectId", consent.getString("subjectId"))
        .put("assetIds", JSONArray().put(selected.getString("id")))
    val response = if (reviewFixture) {
        fixtureProfile(type, selected.getString("id"))
    } else {
        // The key combines type and asset id, so resubmitting the same asset reuses it.
        idempotentRequest(
            "create-$type-${selected.getString("id")}",
            "create-$type",
            "/api/business/ai-media/v1/$endpoint",
            "POST",
            payload,
        )
    }
    val profile = response.optJSONObject("profile")
    if (profile != null) {
        // The old entry with the same id is removed first, so the profile appears once, at the
        // front.
        profiles.removeAll { it.optString("id") == profile.optString("id") }
        profiles.add(0, profile)
    }
    response.optJSONObject("providerJob")?.also(::rememberProviderJob)
    val providerStatus = response.optJSONObject("providerJob")?.optString("status")
    status.text = "供应商任务：${NativeAiMediaPolicy.statusLabel(providerStatus.orEmpty())}"
    renderStep()
    resumeProviderJobs()
}
