/*
 * Spinner listener that, on every selection, asks NativeGroupBuyActivity.syncTicketMode to update
 * the range, list and count field groups for the mode spinner.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner

internal class TicketModeListener(
  private val modeValues: List<String>,
  private val mode: Spinner,
  private val rangeFields: LinearLayout,
  private val listField: LinearLayout,
  private val countField: LinearLayout,
) : AdapterView.OnItemSelectedListener {
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // position is not passed on; syncTicketMode gets the spinner and modeValues and reads the
    // selection from them.
    NativeGroupBuyActivity.syncTicketMode(modeValues, mode, rangeFields, listField, countField)
  }
  /**
   * A cleared selection leaves the field groups unchanged.
   */
  override fun onNothingSelected(parent: AdapterView<*>?) {}
}
