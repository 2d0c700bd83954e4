/*
 * Selection listener for a rotation-matrix zone: when the zone has options, a new selection
 * discards computed tickets, result actions, play count and hit output and asks for recalculation;
 * the calculate button is refreshed in every case.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class ZoneSelectionListener(
    private val ui: NativeRotationMatrixActivity.ZoneUi,
    private val activity: NativeRotationMatrixActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
        with(activity) {
            // When the zone has no options, earlier results stay and only the button state
            // changes.
            if (ui.options.isNotEmpty()) {
                matrixTickets = emptyList()
                clearResultActions()
                matrixPlayCount = 0
                hitOutput.visibility = View.GONE
                output.text = "矩阵条件已变更，请重新计算"
            }
            refreshCalculateButton()
        }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
