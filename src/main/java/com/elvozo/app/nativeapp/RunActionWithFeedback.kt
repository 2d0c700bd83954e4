/*
 * Runs a UI action, shows any ordinary failure in the status text, and re-enables the actions in
 * the finally block.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException

internal suspend fun NativeMarketingVideoActivity.runActionWithFeedback(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine is not reported as a failure.
        throw error
    } catch (error: Exception) {
        status.text = error.message ?: "视频处理失败，请刷新历史查看原任务"
    } finally {
        busy = false
        actions.forEach { it.isEnabled = true }
    }
}
