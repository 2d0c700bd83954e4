/*
 * Maps a spinner position to a lottery filter string and reloads the activity only when it differs
 * from the current filter.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class SalesLotteryListener(
    private val lotteryValues: List<String>,
    private val activity: NativeStoreActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Out-of-range positions fall back to the string "all".
        val next = if (position in lotteryValues.indices) lotteryValues[position] else "all"
        if (next == activity.salesLotteryFilter) return
        activity.salesLotteryFilter = next
        activity.reload()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
