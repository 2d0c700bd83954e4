/*
 * Edit field that wraps the keyboard's input connection so that typing reports draft changes to
 * the activity; it returns null when the base field offers no connection.
 */
package com.elvozo.app.chat.ui

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

internal class NativeAiEditText(private val activity: NativeAiActivity) : EditText(activity) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        return NativeAiInputConnection(connection, this, activity)
    }
}
