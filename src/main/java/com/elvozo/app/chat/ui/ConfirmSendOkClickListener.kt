/*
 * Resolves a pending send confirmation with true when the dialog's confirm button is pressed.
 */
package com.elvozo.app.chat.ui

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ConfirmSendOkClickListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Skipped once another listener has resumed or the wait was cancelled.
        if (continuation.isActive) continuation.resume(true)
    }
}
