/*
 * Posts one comment on a recommendation, then reloads the comment list with a notice saying
 * whether it was published or held for review. The sending and AI-draft flags and the form
 * controls are shared with the caller. Client errors unlock the form for a retry, other failures
 * add a refresh warning, and every failure is rethrown.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun NativeRecommendationCommunity.comment(
    aiDraft: Ref.BooleanRef,
    content: String,
    id: Long,
    input: EditText,
    sending: Ref.BooleanRef,
    panel: NativeRecommendationCommunity.Panel,
    loadingComments: Ref.BooleanRef,
    refresh: Button,
    list: LinearLayout,
    generate: Button,
    submit: Button
) {
    try {
        // AI-assisted drafts carry the marker exactly once
        val normalized = if (aiDraft.element && !content.startsWith("【AI辅助评论】")) {
            "【AI辅助评论】$content"
        } else {
            content
        }
        // The limit counts the marker, so a 995-character AI draft becomes 1003 characters and is
        // rejected.
        require(normalized.length <= 1_000) { "评论含标记最多1000字" }
        val response = request(
            "/api/business/recommendations/$id/comments",
            "POST",
            JSONObject()
                .put("content", normalized)
                .put("expectedAuthorId", identity.actorId)
        ) as JSONObject
        // Anything but a positive id with status published or hidden throws, which reaches the
        // generic catch and its warning.
        val commentPublished = response.getLong("id") > 0L &&
            response.getString("status") in listOf("published", "hidden")
        check(commentPublished) { "评论提交结果未确认，请刷新核对" }
        input.setText("")
        aiDraft.element = false
        sending.element = false
        commentsRead(
            id = id,
            loading = loadingComments,
            panel = panel,
            refresh = refresh,
            list = list,
            sending = sending,
            generate = generate,
            submit = submit,
            input = input,
            notice = if (response.getString("status") == "published") {
                "评论发布成功"
            } else {
                "评论已提交，等待人工复核"
            }
        )
        onChanged()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown untouched, so no warning text is added.
        throw exception
    } catch (exception: NativeApiException) {
        // Client errors mean nothing was stored, so the form can be retried
        if (exception.error.httpStatus in 400..499 &&
            exception.error.kind != NativeErrorKind.DECODE
        ) {
            sending.element = false
            commentsControls(generate, submit, input, true)
        } else {
            // For server or decode errors the outcome is unknown, so sending stays set and the
            // user is told to refresh rather than resend.
            panel.content.addView(
                text("提交结果待核对，请刷新评论确认，避免重复发布。")
            )
        }
        throw exception
    } catch (exception: Exception) {
        // Other failures, including the unconfirmed-result check, also leave sending set and show
        // the same warning.
        panel.content.addView(
            text("提交结果待核对，请刷新评论确认，避免重复发布。")
        )
        throw exception
    }
}
