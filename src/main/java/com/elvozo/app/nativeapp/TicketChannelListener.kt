/*
 * Turns a spinner position into a ticket channel id, or null when out of range, and calls
 * reloadTicketsOnly only if that id differs from the current filter.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class TicketChannelListener(
    private val channelIds: List<Long?>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val next = if (position in channelIds.indices) channelIds[position] else null
        // Equal values return early, so reselection does not reload.
        if (next == activity.ticketChannelFilter) return
        activity.ticketChannelFilter = next
        activity.reloadTicketsOnly()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
