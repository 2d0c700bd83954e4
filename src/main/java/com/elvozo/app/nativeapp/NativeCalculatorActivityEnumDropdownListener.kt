/*
 * Forwards a spinner selection to the callback only when the picked option differs from the
 * current one, so re-selecting the current value does nothing.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

internal class NativeCalculatorActivityEnumDropdownListener(
    private val options: List<String>,
    private val current: String,
    private val select: (String) -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        if (options[position] != current) select(options[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
