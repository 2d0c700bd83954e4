/*
 * Copies the field's text into the activity's digit-result search on every change, then refreshes
 * the result view once the edit is done.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher

class DigitResultTextWatcher(
    private val activity: NativeCalculatorActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.digitResultSearch = s?.toString().orEmpty()
    }

    override fun afterTextChanged(s: Editable?) {
        // While the engine is busy the refresh is skipped, but the search text above is still
        // stored.
        if (!activity.engineBusy) activity.refreshDigitResultView()
    }
}
