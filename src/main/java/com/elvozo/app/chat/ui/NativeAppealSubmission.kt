/*
 * Posts an appeal on a case, parses the response as an appeal, opens it with go, then returns
 * confirmation text.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal suspend fun NativeGovernanceActivity.submitNativeAppeal(
    row: NativeGovernanceCase,
    body: JSONObject,
): String {
    val created = NativeGovernanceData.appeal(
        governanceCall("${ownPath()}/cases/${row.id}/appeals", "POST", body),
    )
    go("appeal", created.id)
    return "申诉已提交，等待独立人工复核"
}
