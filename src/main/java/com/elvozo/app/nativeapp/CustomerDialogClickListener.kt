/*
 * Keeps the customer dialog's text fields, spinner, checkbox, activity and customer until a button
 * is pressed, then passes them all to NativeStoreActivity.onCustomerDialogClick, where the
 * handling happens.
 */
package com.elvozo.app.nativeapp

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

class CustomerDialogClickListener(
    val firstText: EditText,
    val activity: NativeStoreActivity,
    val spinner: Spinner,
    val secondText: EditText,
    val thirdText: EditText,
    val fourthText: EditText,
    val fifthText: EditText,
    val sixthText: EditText,
    val checkBox: CheckBox,
    val seventhText: EditText,
    val customer: NativeStoreCustomer
) : DialogInterface.OnClickListener {

    /**
     * The dialog and the which value go after the captured fields, and the seven EditText
     * arguments share one type, so reordering them would still compile.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        NativeStoreActivity.onCustomerDialogClick(firstText, activity, spinner, secondText, thirdText, fourthText, fifthText, sixthText, checkBox, seventhText, customer, dialog, which)
    }
}
