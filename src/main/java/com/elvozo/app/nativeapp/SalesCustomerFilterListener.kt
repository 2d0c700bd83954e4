/*
 * Turns a spinner selection into a customer id for the activity's sales customer filter and
 * reloads, but only when the value actually changes.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class SalesCustomerFilterListener internal constructor(
    private val customerValues: List<Long>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list gives null, which is stored like an id.
        val value = customerValues.getOrNull(position)
        if (value == activity.salesCustomerFilter) return
        activity.salesCustomerFilter = value
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
