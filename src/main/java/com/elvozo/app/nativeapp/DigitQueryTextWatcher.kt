/*
 * Mirrors each change of the digit query field into the activity's digitResultSearch, storing an
 * empty string when the text is null. The before and after callbacks do nothing.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher

internal class DigitQueryTextWatcher(
    private val activity: NativeCalculatorActivity
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        activity.digitResultSearch = value?.toString().orEmpty()
    }

    override fun afterTextChanged(value: Editable?) = Unit
}
