package com.elvozo.app.chat.ui

import android.app.AlertDialog

/** Completion handler that dismisses [dialog] whatever the outcome. */
internal fun confirmSendOriginalCompletion(dialog: AlertDialog): (Throwable?) -> Unit = {
    dialog.dismiss()
}
