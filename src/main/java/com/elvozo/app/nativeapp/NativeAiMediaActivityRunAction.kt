/*
 * Runs a user action, showing failures in the status line and resyncing everything on an HTTP 409
 * conflict.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException

internal suspend fun NativeAiMediaActivity.runAction(kind: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than reported as a failure.
        throw error
    } catch (error: Exception) {
        status.text = "$kind 失败：${message(error)}"
        if (error is NativeApiException && error.error.httpStatus == 409) {
            showProblem("状态已在另一端更新", "正在重新同步，请核对最新状态后再操作")
            busyKind = ""
            loadAll()
        }
    } finally {
        // The busy flag is cleared only if this action still owns it.
        if (busyKind == kind) {
            busyKind = ""
            refreshProviderStateWhenIdle()
        }
    }
}
