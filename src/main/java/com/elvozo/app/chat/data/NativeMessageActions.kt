/*
 * Holds one message's permission flags, recall deadline and server clock reading, and derives the
 * recall countdown, a user-facing recall denial text and a JSON mutation body from them. The
 * recall denial text calls the countdown, so both depend on serverNowMs and recallDeadlineAt.
 */
package com.elvozo.app.chat.data

import org.json.JSONObject
import java.time.OffsetDateTime

data class NativeMessageActions(
    val id: Long,
    val version: Long,
    val serverNowMs: Long,
    val canRecall: Boolean,
    val canDelete: Boolean,
    val canEdit: Boolean,
    val canForward: Boolean,
    val canReviewOriginal: Boolean,
    val recallDeadlineAt: String?,
    val recordPolicyVersion: Long?,
    val isProtected: Boolean,
    val protectionCodes: List<String>,
    val denialReasons: Map<String, String>,
    val recalled: Boolean = false,
) {
    // Seconds left until the recall deadline, rounded up and measured against server time.
    fun remainingRecallSeconds(): Long? {
        val deadline = recallDeadlineAt?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
            ?: return null
        // Negative gaps clamp to zero, and adding 999 rounds up: 1500 ms left gives 2, 1 ms gives
        // 1, a passed deadline gives 0.
        return ((deadline - serverNowMs).coerceAtLeast(0) + 999) / 1000
    }

    /**
     * Branches are checked in order, so a recalled message or an explicit denial code wins over
     * the deadline check.
     */
    fun recallReason(): String = when {
        recalled -> "该消息已撤回，已同步最新状态"
        denialReasons["recall"] == "RECORD_PROTECTED" -> "这条工作消息已受记录保护，不能撤回；请发送更正说明。"
        denialReasons["recall"] == "CURRENT_SCOPE_REQUIRED" -> "当前聊天身份没有撤回权限。"
        // A null deadline yields null here, so this branch only fires once a parsed deadline is
        // reached.
        remainingRecallSeconds() == 0L -> "已超过这条消息的撤回时限。"
        else -> "当前聊天身份没有这条消息的撤回权限。"
    }

    /**
     * A blank operationId throws IllegalArgumentException, and a null or blank reason is left out.
     */
    fun mutation(operationId: String, reason: String? = null): JSONObject {
        require(operationId.isNotBlank())
        return JSONObject().put("version", version).put("operationId", operationId).apply {
            reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
        }
    }
}
