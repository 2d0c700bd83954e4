/*
 * Wraps the create form's views, the item and the activity into a click listener with no logic of
 * its own. Each click goes to the static NativeGroupBuyActivity.handleCreateClick, together with
 * the clicked view.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

internal class CreateFormClickListener(
  private val issue: EditText,
  private val jcIssues: EditText,
  private val createScheduleInfo: TextView,
  private val item: NativeGroupBuyItem,
  private val activity: NativeGroupBuyActivity,
  private val minShares: EditText,
  private val formats: RadioGroup,
  private val playCode: EditText,
  private val forceSubmit: Button,
) : View.OnClickListener {
  override fun onClick(v: View) {
    // Arguments are positional, and four of them are EditText, so swapping two would still compile
    // but feed the wrong field.
    NativeGroupBuyActivity.handleCreateClick(issue, jcIssues, createScheduleInfo, item, activity, minShares, formats, playCode, forceSubmit, v)
  }
}
