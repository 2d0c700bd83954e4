/*
 * Shows the current text length out of 200 in the counter after every change; null text counts as
 * 0.
 */
package com.elvozo.app.chat.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

private class CounterTextWatcher(private val counter: TextView) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        counter.text = "${value?.length ?: 0}/200"
    }
    override fun afterTextChanged(value: Editable?) = Unit
}
