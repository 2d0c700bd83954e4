/*
 * Runs when the report schedule editor dialog appears and passes the AlertDialog, editor controls,
 * start and end values, sets, JSON object and id to
 * NativeStoreActivity.onReportScheduleEditorShow.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

class ReportScheduleEditorShowListener(
    val alertDialog: AlertDialog,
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
    val id: Long
) : DialogInterface.OnShowListener {

    /**
     * The shown dialog is passed twice: once as the captured alertDialog first and once as the
     * dialog parameter, which goes last.
     */
    override fun onShow(dialog: DialogInterface) {
        NativeStoreActivity.onReportScheduleEditorShow(alertDialog, editText, json, activity, firstSpinner, list, secondSpinner, thirdSpinner, checkBox, startValue, endValue, firstSet, secondSet, id, dialog)
    }
}
