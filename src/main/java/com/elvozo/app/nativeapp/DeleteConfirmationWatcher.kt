/*
 * Reacts to each edit of a text field by passing the field, a button and a management profile to
 * updateDeleteConfirmation.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

internal class DeleteConfirmationWatcher(
    private val action: Button,
    private val profile: NativeStoreManagementProfile,
    private val typed: EditText,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    /**
     * Runs on every change, so the check always sees the field's current text.
     */
    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) = updateDeleteConfirmation(action, profile, typed)

    override fun afterTextChanged(s: Editable?) = Unit
}
