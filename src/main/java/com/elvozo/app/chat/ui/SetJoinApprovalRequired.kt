/*
 * PATCHes this conversation's business endpoint with a JSON body whose join_approval_required flag
 * equals the checked state.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal suspend fun NativeGroupDetailActivity.setJoinApprovalRequired(checked: Boolean) {
    graph.api.call(
        "/api/business/conversations/$conversationId",
        "PATCH",
        JSONObject().put("join_approval_required", checked),
    )
}
