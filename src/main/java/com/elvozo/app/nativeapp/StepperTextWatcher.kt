/*
 * Keeps a shared IntRef in step with typed text. Each parsable edit is clamped into
 * minimum..maximum, stored, then reported to onChange.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref.IntRef

class StepperTextWatcher(
    private val current: IntRef,
    private val minimum: Int,
    private val maximum: Int,
    private val onChange: (Int) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Blank or non-numeric text is ignored and current is left unchanged. For example, "150"
        // with maximum 99 stores 99, but the field still shows 150.
        s?.toString().orEmpty().toIntOrNull()?.let {
            current.element = it.coerceIn(minimum, maximum)
            onChange(current.element)
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
