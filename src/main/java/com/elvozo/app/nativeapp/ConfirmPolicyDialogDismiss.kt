/*
 * Closes the dialog, then resumes the waiting coroutine; the isActive check skips resuming after
 * cancellation or an earlier resume.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import kotlin.coroutines.resume

private class ConfirmPolicyDialogDismiss(
    private val dialog: Dialog,
    private val continuation: kotlinx.coroutines.CancellableContinuation<Unit>,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        if (continuation.isActive) continuation.resume(Unit)
    }
}
