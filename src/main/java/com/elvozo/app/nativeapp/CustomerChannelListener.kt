/*
 * Applies a spinner choice as the activity's customer channel filter; a real change resets paging
 * to the first page and clears the selected customers before reloading.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class CustomerChannelListener(
    private val channelIds: List<Long?>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // An out-of-range position yields null.
        val next = if (position in channelIds.indices) channelIds[position] else null
        if (next == activity.customerChannelFilter) return
        activity.customerChannelFilter = next
        activity.customerPage = 0
        activity.selectedCustomerIds.clear()
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
