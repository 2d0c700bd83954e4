/*
 * Turns a spinner selection into a value for the activity's ticket priority filter and reloads,
 * but only when the value changes.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class TicketPriorityFilterListener internal constructor(
    private val priorityValues: List<String>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list falls back to "all", for example position 6 with four values.
        val value = priorityValues.getOrNull(position) ?: "all"
        if (value == activity.ticketPriorityFilter) return
        activity.ticketPriorityFilter = value
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
