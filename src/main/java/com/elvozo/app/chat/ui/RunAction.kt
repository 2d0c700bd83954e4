/*
 * Runs a profile action, hiding the notice on success, showing the error otherwise, and always
 * re-enabling the controls.
 */
package com.elvozo.app.chat.ui

import android.view.View
import java.util.concurrent.CancellationException

private suspend fun NativeMemberProfileActivity.runAction(action: suspend () -> Unit) {
    try {
        action()
        notice.visibility = View.GONE
    } catch (error: CancellationException) {
        // Cancellation is passed on instead of being shown as an error.
        throw error
    } catch (error: Exception) {
        // Falls back to a fixed message when the exception has none.
        showError(error.message ?: "操作失败，请重试")
    } finally {
        busy = false
        setControlsEnabled(content, true)
        saveButton.isEnabled = true
        saveButton.alpha = 1f
    }
}
