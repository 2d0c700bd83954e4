/*
 * Keeps the activity's ticket priority filter in step with the spinner, using "all" for
 * out-of-range positions.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class TicketPriorityListener(
    private val priorityValues: List<String>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val next = if (position in priorityValues.indices) priorityValues[position] else "all"
        // Returning on an unchanged value avoids calling reloadTicketsOnly when the same priority
        // is reported again.
        if (next == activity.ticketPriorityFilter) return
        activity.ticketPriorityFilter = next
        activity.reloadTicketsOnly()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
