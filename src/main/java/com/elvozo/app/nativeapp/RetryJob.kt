/*
 * Asks the server to retry a job, sending the job's charged points as the expected cost, then
 * shows the result.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeMarketingVideoActivity.retryJob(job: JSONObject) {
    showJob(request(
        "/api/marketing-video/jobs/${job.optString("id")}/retry",
        JSONObject().put("confirmed", true).put("expectedPoints", job.optInt("chargedPoints")),
    ))
}
