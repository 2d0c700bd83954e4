/*
 * Resolves a pending send confirmation with false when the dialog's cancel button is pressed.
 */
package com.elvozo.app.chat.ui

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ConfirmSendCancelClickListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The guard stops a second resume from throwing.
        if (continuation.isActive) continuation.resume(false)
    }
}
