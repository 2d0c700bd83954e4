/*
 * Posts a report to the root reports path, opens the created report, and returns confirmation
 * text.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal suspend fun NativeGovernanceActivity.submitNativeReport(body: JSONObject): String {
    val created = NativeGovernanceData.report(
        governanceCall("$rootPath/reports", "POST", body),
    )
    go("report", created.id)
    return "举报已提交，仅进入人工复核"
}
