/*
 * Wraps the keyboard's input connection so that each composing, region, finish and commit call
 * reports a draft change to the activity. Each override forwards to the wrapped connection first
 * and returns its result unchanged.
 */
package com.elvozo.app.chat.ui

import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

internal class NativeAiInputConnection(
    connection: InputConnection,
    private val editText: NativeAiEditText,
    private val activity: NativeAiActivity
) : InputConnectionWrapper(connection, false) {
    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val result = super.setComposingText(text, newCursorPosition)
        // Posted to the view's message queue, so the activity reacts only after this input method
        // call has returned.
        editText.post { activity.privateDraftChanged() }
        return result
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean {
        val result = super.setComposingRegion(start, end)
        editText.post { activity.privateDraftChanged() }
        return result
    }

    override fun finishComposingText(): Boolean {
        val result = super.finishComposingText()
        editText.post { activity.privateDraftChanged() }
        return result
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val result = super.commitText(text, newCursorPosition)
        editText.post { activity.privateDraftChanged() }
        return result
    }
}
