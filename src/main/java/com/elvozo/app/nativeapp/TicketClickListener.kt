/*
 * Click listener that forwards two checkboxes, the ticket state label, an EditText, the item, the
 * activity and a stored button to NativeGroupBuyActivity.handleTicketClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

internal class TicketClickListener(
  private val sharePlanPanel: CheckBox,
  private val enabledOnCreate: CheckBox,
  private val ticketState: TextView,
  private val parentView: EditText,
  private val item: NativeGroupBuyItem,
  private val activity: NativeGroupBuyActivity,
  private val button: Button,
) : View.OnClickListener {
  override fun onClick(v: View) {
    // The handler receives both the stored button and v, the view that fired the click, as
    // separate arguments.
    NativeGroupBuyActivity.handleTicketClick(sharePlanPanel, enabledOnCreate, ticketState, parentView, item, activity, button, v)
  }
}
