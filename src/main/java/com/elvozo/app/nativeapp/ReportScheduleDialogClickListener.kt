/*
 * Keeps the report schedule dialog's text fields, spinners, list and JSON object, and hands them
 * to NativeStoreActivity.onReportScheduleDialogClick on each button press.
 */
package com.elvozo.app.nativeapp

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

class ReportScheduleDialogClickListener(
    val firstText: EditText,
    val activity: NativeStoreActivity,
    val firstSpinner: Spinner,
    val list: List<*>,
    val secondSpinner: Spinner,
    val secondText: EditText,
    val thirdText: EditText,
    val json: JSONObject
) : DialogInterface.OnClickListener {

    /**
     * The dialog and the which value follow the captured values.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        NativeStoreActivity.onReportScheduleDialogClick(firstText, activity, firstSpinner, list, secondSpinner, secondText, thirdText, json, dialog, which)
    }
}
