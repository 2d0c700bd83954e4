/*
 * Forwards spinner picks as their string value, skipping the first selection event.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

internal class SelectItemListener(
    private val first: Ref.BooleanRef,
    private val changed: ((String) -> Unit)?,
    private val values: List<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        index: Int,
        id: Long,
    ) {
        // The shared flag absorbs the callback a spinner fires on initial layout, and values must
        // match the adapter's order.
        if (first.element) {
            first.element = false
            return
        }
        changed?.invoke(values[index])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
