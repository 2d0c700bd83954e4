/*
 * Treats dismissing the dialog without a button, such as with the back key, as declining the send.
 */
package com.elvozo.app.chat.ui

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ConfirmSendCancelListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // Ignored if the confirmation was already answered or cancelled.
        if (continuation.isActive) continuation.resume(false)
    }
}
