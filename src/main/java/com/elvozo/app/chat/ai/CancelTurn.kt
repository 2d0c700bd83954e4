/*
 * Cancels the current turn, if any, and finishes it with a cancelled envelope or a cancel failure.
 * It always clears the cancelling state and releases the waiting callers.
 */
package com.elvozo.app.chat.ai

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun NativeAiEngine.cancelTurn(current: NativeAiEngine.Turn?) {
    var result: String? = null
    try {
        // The turn is marked, aborted and cancelled before the acknowledgement; with no current
        // turn, only the acknowledgement runs.
        current?.cancelRequested = true
        current?.exchange?.abort()
        current?.job?.cancel()
        acknowledgeCancellation()
        current?.let { active ->
            finish(active, NativeAiProtocol.cancelled(active.command.optString("turnId")).envelope())
        }
    } catch (exception: TimeoutCancellationException) {
        result = "上一轮取消未得到确认，请重试"
        current?.let { failCancel(it, result) }
    } catch (exception: CancellationException) {
        // Other cancellations propagate. The timeout catch must stay above this one because
        // TimeoutCancellationException is a subclass of it.
        throw exception
    } catch (exception: Exception) {
        result = exception.message ?: "取消上一项操作失败，请重试"
        current?.let { failCancel(it, result) }
    } finally {
        cancelling = null
        // Waiting callers get the failure reason, or null when the cancel succeeded.
        val replies = cancelReplies.toList()
        cancelReplies.clear()
        if (closed.not()) {
            replies.forEach { it(result) }
        }
    }
}
