/*
 * Maps the chosen spinner position to a channel id and, only when it differs from the activity's
 * customer channel filter, stores it, returns to page 0, clears selected customers and reloads.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class CustomerChannelFilterListener internal constructor(
    private val channelIds: List<Long>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list yields null, which is stored like any id.
        val value = channelIds.getOrNull(position)
        if (value == activity.customerChannelFilter) return
        activity.customerChannelFilter = value
        activity.customerPage = 0
        activity.selectedCustomerIds.clear()
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
