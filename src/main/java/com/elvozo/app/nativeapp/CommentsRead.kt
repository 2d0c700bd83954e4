/*
 * Builds the public comment list for a recommendation, with one row per comment showing avatar,
 * author, time and text. Rows written by the current account get a delete button that opens a
 * confirmation panel. Deleting goes through commentsDelete, which calls back into commentsRead, so
 * the list rebuilds after each confirmed delete. The loading flag and the refresh button are set
 * at the start of each reload and reset when it ends.
 */
package com.elvozo.app.nativeapp

import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.elvozo.app.nativeapp.NativeRecommendationCommunity.Panel
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Marks the comment list as loading and reloads it in a background task.
internal fun NativeRecommendationCommunity.commentsRead(
    loading: Ref.BooleanRef,
    refresh: Button,
    panel: Panel,
    id: Long,
    list: LinearLayout,
    sending: Ref.BooleanRef,
    generate: Button,
    submit: Button,
    input: EditText,
    notice: String = ""
) {
    // Set before the task starts, with refresh disabled, so no second reload can be started from
    // the button; the finally block resets both whether the load succeeds or fails.
    loading.element = true
    refresh.isEnabled = false
    task(panel) {
        try {
            val current = fresh(id)
            // A locked recommendation fails the task before any rows are removed, so the old list
            // stays on screen.
            if (NativeRecommendationSocialData.locked(current)) {
                error("请先解锁后查看和发表评论")
            }
            val response = request("/api/business/public/recommendations/$id/comments") as JSONObject
            val comments = NativeRecommendationSocialData.rows(response, "comments")
            // The list is cleared only after the fetch has succeeded.
            list.removeAllViews()
            if (comments.isEmpty()) {
                list.addView(text("暂无评论"))
            }
            comments.forEach { comment ->
                val row = column().apply { setPadding(0, dp(8), 0, dp(8)) }
                val authorName = comment.optString("authorName")
                row.addView(
                    LinearLayout(host).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            NativeRecommendationStyle.accountAvatar(
                                host,
                                comment.optLong("authorId"),
                                authorName,
                                comment.optString("avatarUrl"),
                                avatarLoader,
                                scope
                            ),
                            LinearLayout.LayoutParams(dp(28), dp(28)).apply {
                                marginEnd = dp(8)
                            }
                        )
                        addView(text("$authorName · ${comment.optString("createdAt")}", 12f))
                    }
                )
                row.addView(text(comment.getString("content")))
                // Only comments written by the current account get a delete button.
                if (comment.optLong("authorId") == identity.actorId) {
                    row.addView(
                        button(
                            "删除我的评论 #${comment.getLong("id")}",
                            {
                                val confirmation = Panel("删除评论")
                                confirmation.status.text = "确认删除这条评论？"
                                // The empty handler is replaced below, once the button exists and
                                // can disable itself.
                                val remove = button("确认删除评论") { }
                                confirmation.content.addView(remove)
                                remove.setOnClickListener {
                                    // Stays disabled until the delete finishes; commentsDelete
                                    // re-enables it only on failure.
                                    remove.isEnabled = false
                                    task(confirmation) {
                                        commentsDelete(
                                            id, comment, confirmation, remove, loading, refresh,
                                            panel, list, sending, generate, submit, input
                                        )
                                    }
                                }
                            }
                        )
                    )
                }
                list.addView(row)
            }
            // Blank entries are dropped, so with the default empty notice and 3 comments the
            // status shows only the count line.
            panel.status.text = listOf(
                notice,
                "已显示最近${comments.size}条公开评论"
            ).filter(String::isNotBlank).joinToString("\n")
            // Runs only after a successful load; the flag passed is false while a send is marked
            // in progress.
            commentsControls(generate, submit, input, !sending.element)
        } finally {
            loading.element = false
            refresh.isEnabled = true
        }
    }
}

// Turns the comment form's AI, publish and input controls on or off together.
internal fun commentsControls(generate: Button, submit: Button, input: EditText, enabled: Boolean) {
    generate.isEnabled = enabled
    submit.isEnabled = enabled
    input.isEnabled = enabled
}
