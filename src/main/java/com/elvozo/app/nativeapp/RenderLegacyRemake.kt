/*
 * Requests a fresh remake of a job, replaces the draft settings with the returned snapshot, adopts
 * the server's revision and opens the create tab.
 */
package com.elvozo.app.nativeapp

import java.util.UUID

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.renderLegacyRemake(id: String) {
    // Every call sends a new random requestId together with the revision held before this call.
    val response = api.objectApi(
        "/video/remake",
        JSONObject().put("requestId", UUID.randomUUID().toString()).put("revision", revision)
            .put("jobId", id).put("mode", "fresh"),
    ) as JSONObject
    draft = NativeProfessionalMarketingData.singleCastSnapshot(
        response.getJSONObject("draft"),
    ).settings
    revision = response.getLong("revision")
    tab = "开始创作"
    render()
}
