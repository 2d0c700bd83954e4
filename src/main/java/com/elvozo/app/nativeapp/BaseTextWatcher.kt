package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher

import kotlin.jvm.internal.Ref

class BaseTextWatcher(
    private val activity: NativeCalculatorActivity,
    private val initializing: Ref.BooleanRef
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // baseText is updated even during initialization so it always mirrors the field; null
        // becomes an empty string.
        activity.baseText = s?.toString().orEmpty()
        // Text set while the view is being filled in does not count as a user change
        if (!initializing.element) {
            activity.markChanged("大底号码范围已更新")
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
