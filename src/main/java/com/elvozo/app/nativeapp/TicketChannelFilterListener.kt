/*
 * Sets the activity's ticket channel filter from the selected position and reloads if it changed;
 * unlike the customer channel filter, it keeps paging and selection.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class TicketChannelFilterListener internal constructor(
    private val channelIds: List<Long>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list gives null.
        val value = channelIds.getOrNull(position)
        if (value == activity.ticketChannelFilter) return
        activity.ticketChannelFilter = value
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
