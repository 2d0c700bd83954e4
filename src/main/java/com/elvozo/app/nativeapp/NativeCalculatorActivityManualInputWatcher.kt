/*
 * Copies every edit of the manual input into manualInputText and clears its status text and error
 * flag, so a stale message disappears once the text changes. A null sequence is stored as an empty
 * string.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher

internal class NativeCalculatorActivityManualInputWatcher(
    private val activity: NativeCalculatorActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.manualInputText = s?.toString().orEmpty()
        activity.manualInputStatus = ""
        activity.manualInputError = false
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
