/*
 * Turns a spinner selection into a lottery value for the activity's sales lottery filter and
 * reloads, but only when the value changes.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

class SalesLotteryFilterListener internal constructor(
    private val lotteryValues: List<String>,
    private val activity: NativeStoreActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the list falls back to "all", for example position 5 with three values.
        val value = lotteryValues.getOrNull(position) ?: "all"
        if (value == activity.salesLotteryFilter) return
        activity.salesLotteryFilter = value
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
