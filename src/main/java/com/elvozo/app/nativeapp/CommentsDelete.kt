/*
 * Deletes one of the user's comments on the server, checks that the server reports it deleted,
 * then reloads the comment list and notifies change listeners. If any step fails, the confirm
 * button is re-enabled so the user can retry, and the exception is rethrown.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.elvozo.app.nativeapp.NativeRecommendationCommunity.Panel
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun NativeRecommendationCommunity.commentsDelete(
    id: Long,
    comment: JSONObject,
    confirmation: Panel,
    remove: Button,
    loading: Ref.BooleanRef,
    refresh: Button,
    panel: Panel,
    list: LinearLayout,
    sending: Ref.BooleanRef,
    generate: Button,
    submit: Button,
    input: EditText
) = try {
    val response = request(
        "/api/business/recommendations/$id/comments/${comment.getLong("id")}",
        "DELETE"
    ) as JSONObject
    // Only an explicit true counts as success, so the list is reloaded only after a confirmed
    // delete.
    if (!response.getBoolean("deleted")) {
        error("删除结果未确认")
    }
    confirmation.status.text = "评论已删除"
    commentsRead(loading, refresh, panel, id, list, sending, generate, submit, input)
    onChanged()
} catch (exception: Exception) {
    remove.isEnabled = true
    throw exception
}
