/*
 * Turns a spinner selection into a value for the activity's ticket status filter and reloads, but
 * only when the value changes.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class TicketStatusFilterListener internal constructor(
    private val statusValues: List<String>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list falls back to "all", for example position 3 with three values.
        val value = statusValues.getOrNull(position) ?: "all"
        if (value == activity.ticketStatusFilter) return
        activity.ticketStatusFilter = value
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
