/*
 * Sets the activity's sales customer filter from the spinner position and reloads, skipping the
 * reload when the chosen value equals the current one.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class SalesCustomerListener(
    private val customerValues: List<Long?>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions outside the list fall back to null.
        val next = if (position in customerValues.indices) customerValues[position] else null
        if (next == activity.salesCustomerFilter) return
        activity.salesCustomerFilter = next
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
