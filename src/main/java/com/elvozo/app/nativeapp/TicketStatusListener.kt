/*
 * Updates the ticket status filter from the selected spinner position and refreshes tickets
 * through reloadTicketsOnly; positions outside the list map to "all".
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class TicketStatusListener(
    private val statusValues: List<String>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val next = if (position in statusValues.indices) statusValues[position] else "all"
        // Unchanged values return early, so repeated selection events do not reload.
        if (next == activity.ticketStatusFilter) return
        activity.ticketStatusFilter = next
        activity.reloadTicketsOnly()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
