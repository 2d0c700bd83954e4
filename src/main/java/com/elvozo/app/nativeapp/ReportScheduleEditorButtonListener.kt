/*
 * Routes a click on a report schedule editor button to
 * NativeStoreActivity.onReportScheduleEditorButtonClick, passing the captured controls, the start
 * and end NativeDateTimeValue, both sets, the AlertDialog and the id.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

class ReportScheduleEditorButtonListener(
    val editText: EditText,
    val json: JSONObject,
    val activity: NativeStoreActivity,
    val firstSpinner: Spinner,
    val list: List<*>,
    val secondSpinner: Spinner,
    val thirdSpinner: Spinner,
    val checkBox: CheckBox,
    val startValue: NativeDateTimeValue,
    val endValue: NativeDateTimeValue,
    val firstSet: Set<*>,
    val secondSet: Set<*>,
    val alertDialog: AlertDialog,
    val id: Long
) : View.OnClickListener {

    /**
     * The three spinners and the two sets each share a type, so swapping them here would still
     * compile; the clicked view goes last.
     */
    override fun onClick(view: View) {
        NativeStoreActivity.onReportScheduleEditorButtonClick(editText, json, activity, firstSpinner, list, secondSpinner, thirdSpinner, checkBox, startValue, endValue, firstSet, secondSet, alertDialog, id, view)
    }
}
