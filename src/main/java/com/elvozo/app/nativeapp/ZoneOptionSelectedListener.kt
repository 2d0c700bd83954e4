/*
 * Handles a zone selection change by discarding the computed matrix results and prompting a
 * recalculation, then refreshing the calculate button.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import com.elvozo.app.nativeapp.NativeRotationMatrixActivity.ZoneUi

internal class ZoneOptionSelectedListener(
    private val zoneUi: ZoneUi,
    private val activity: NativeRotationMatrixActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // When the zone has no options, the reset is skipped and only the button refresh runs.
        if (zoneUi.options.isNotEmpty()) {
            activity.matrixTickets = emptyList()
            activity.clearResultActions()
            activity.matrixPlayCount = 0
            activity.hitOutput.visibility = View.GONE
            activity.output.text = "矩阵条件已变更，请重新计算"
        }
        // Runs on every selection, whether or not anything was reset.
        activity.refreshCalculateButton()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
