/*
 * Fetches a server-written comment draft for an unlocked recommendation and checks that it belongs
 * to the current account and to this recommendation. It then puts the draft in the input for
 * editing and flags it as AI-written. The finally block resets the controls on success or failure.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.EditText
import com.elvozo.app.nativeapp.NativeRecommendationCommunity.Panel
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun NativeRecommendationCommunity.commentsAiDraft(
    id: Long,
    input: EditText,
    aiDraft: Ref.BooleanRef,
    panel: Panel,
    sending: Ref.BooleanRef,
    generate: Button,
    submit: Button
) = try {
    val current = fresh(id)
    if (NativeRecommendationSocialData.locked(current)) {
        error("请先解锁后生成评论")
    }
    val draft = request(
        "/api/business/recommendations/$id/comment-draft",
        "POST",
        JSONObject()
    ) as JSONObject
    // A draft tied to another account or another recommendation is rejected, not shown.
    if (draft.getLong("authorId") != identity.actorId ||
        draft.getLong("recommendationId") != id
    ) {
        error("AI评论所属账号或推荐已变化，请重新生成")
    }
    val content = draft.getString("content")
    if (content.isBlank() || content.length > 1000) {
        error("AI评论内容无效")
    }
    input.setText(content)
    aiDraft.element = true
    panel.status.text = "AI评论已生成，可修改后发布"
} finally {
    // The flag passed is false while a send is marked in progress.
    commentsControls(generate, submit, input, !sending.element)
}
