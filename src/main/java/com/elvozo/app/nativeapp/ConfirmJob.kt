/*
 * Confirms a server job only after every review checkbox is ticked, then displays the job the
 * request returns.
 */
package com.elvozo.app.nativeapp

import android.widget.CheckBox
import org.json.JSONObject

internal suspend fun NativeMarketingVideoActivity.confirmJob(checks: List<CheckBox>, job: JSONObject) {
    // An empty checks list passes this check, because all is true when there are no elements.
    require(checks.all(CheckBox::isChecked)) { "请完成三项人工复核" }
    showJob(request(
        "/api/marketing-video/jobs/${job.optString("id")}/confirm",
        JSONObject()
            .put("visualPrivacy", true)
            .put("voiceRights", true)
            .put("platformReviewed", true),
    ))
}
