/*
 * Copies every edit of the base-range field into the activity's baseText. It marks the workspace
 * as changed unless the shared initializing flag is set.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class BaseRangeTextWatcher(
    private val activity: NativeCalculatorActivity,
    private val initializing: Ref.BooleanRef
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        activity.baseText = value?.toString() ?: ""
        // The flag is a shared Ref, so the activity can fill the field in code without that
        // counting as a user change.
        if (!initializing.element) activity.markChanged("大底号码范围已更新")
    }

    override fun afterTextChanged(value: Editable?) = Unit
}
