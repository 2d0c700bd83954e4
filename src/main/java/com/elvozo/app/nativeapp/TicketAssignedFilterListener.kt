/*
 * Turns a spinner selection into a value for the activity's ticket assigned filter and reloads,
 * but only when the value changes.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class TicketAssignedFilterListener internal constructor(
    private val assignedValues: List<String>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list falls back to "all", for example position 4 with two values.
        val value = assignedValues.getOrNull(position) ?: "all"
        if (value == activity.ticketAssignedFilter) return
        activity.ticketAssignedFilter = value
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
