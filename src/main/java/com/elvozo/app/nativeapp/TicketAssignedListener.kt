/*
 * Stores the spinner's assigned value as the ticket assigned filter and, when the value changes,
 * calls reloadTicketsOnly rather than reload.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class TicketAssignedListener(
    private val assignedValues: List<String>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any out-of-range position falls back to "all".
        val next = if (position in assignedValues.indices) assignedValues[position] else "all"
        if (next == activity.ticketAssignedFilter) return
        activity.ticketAssignedFilter = next
        activity.reloadTicketsOnly()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
