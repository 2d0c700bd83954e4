/*
 * Relays each spinner selection to the publish activity's renderNumberFields so the numeric fields
 * redraw, and ignores an empty selection.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView

private class ModeItemSelectedListener(
    private val activity: NativeManualRecommendationPublishActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { activity.renderNumberFields() }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
