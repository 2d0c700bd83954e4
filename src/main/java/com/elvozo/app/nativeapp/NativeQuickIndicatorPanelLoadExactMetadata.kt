/*
 * Computes digit option metadata for a draft snapshot on a background dispatcher, then installs it
 * only if the request is still current for the same ordinary draft. On success it re-renders,
 * persists the draft and runs any pending digit apply tied to that draft. On failure it clears the
 * pending apply and the cached key, then appends a status message.
 */
package com.elvozo.app.nativeapp

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeQuickIndicatorPanel.loadExactMetadata(
    token: Long,
    key: String,
    expected: NativeQuickIndicatorPanel.Draft,
    snapshot: NativeQuickIndicatorPanel.Draft,
) {
    try {
        val metadata = withContext(Dispatchers.Default) {
            NativeDigitConditionData.optionMetadata(
                snapshot.game,
                digitWidth(snapshot.game),
                snapshot.form,
                snapshot.series,
                snapshot.positions.toList(),
                snapshot.values.toList(),
            )
        }
        // Only apply the result if the request is still the current one for the same draft.
        if (
            token == metadataToken &&
            exactMetadataKey == key &&
            expected === draft() &&
            expected.mode == "ordinary" &&
            !expected.groupsOpen &&
            ordinaryMetadataKey(expected) == key
        ) {
            exactMetadata = metadata
            render()
            persist(expected)
            // The pending operation is taken and cleared before use so it cannot run twice. An
            // operation for a different draft is dropped, not kept.
            val operation = pendingDigitApply
            pendingDigitApply = null
            if (operation != null && operation.draft === expected) {
                applyResolvedDraft(
                    expected,
                    operation.collapse,
                    operation.interactionRevision,
                )
            }
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        // A failure from a stale request is ignored so it cannot clear state that belongs to a
        // newer request.
        if (token != metadataToken) return
        pendingDigitApply = null
        exactMetadataKey = ""
        Log.e("NativeQuickIndicator", "参数校验失败：$key", error)
        stateMessage = "参数校验失败：${error.message ?: "未知错误"}，请重新选择指标"
        content.addView(status(stateMessage))
    }
}
