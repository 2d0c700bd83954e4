/*
 * Handles selections on the mode spinner for the tab and game it was built for. It turns the
 * spinner position into either the all-modes entry or one mode from the list. It stores that
 * choice on the activity, and then recounts and recalculates when the choice changed or the
 * generation still matches.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

import org.json.JSONObject

internal class ModeSelectedListener(
    private val boundTab: String,
    private val activity: NativeAiRecommendationActivity,
    private val boundGame: String,
    private val available: List<JSONObject>,
    private val boundGeneration: Int,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Drops events from a spinner bound to a tab or game the activity has since left.
        if (boundTab != activity.sourceTab || boundGame != activity.modesGameKey || boundGame != activity.currentGameKey()) return
        val allSelected = activity.hasPublicPlayFilter() && position == 0
        // With the public-play filter on, slot 0 is the all entry, so position 2 maps to
        // available[1]; an out-of-range index gives null and nothing is stored.
        val selected = available.getOrNull(position - if (activity.hasPublicPlayFilter()) 1 else 0)
        val changed =
            if (allSelected) !activity.manualAllModes
            else selected?.optString("id") != activity.sharedModeId || (activity.hasPublicPlayFilter() && activity.manualAllModes)
        if (allSelected || selected != null) {
            if (allSelected) {
                activity.manualAllModes = true
            } else {
                activity.sharedModeId = selected!!.getString("id")
                if (activity.hasPublicPlayFilter() || changed) activity.manualAllModes = false
            }
            if (changed || activity.generation == boundGeneration) {
                activity.configureCount()
                activity.calculate()
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
