/*
 * Requests an SMS code with purpose change_phone for the trimmed phone number and reports the
 * outcome by toast.
 */
package com.elvozo.app.chat.ui

import android.widget.EditText
import java.util.concurrent.CancellationException

internal suspend fun NativeContactsActivity.sendPhoneCode(
    phoneField: EditText,
    phoneCodeField: EditText,
) {
    try {
        val result = graph.api.requestSmsCode(phoneField.text.toString().trim(), "change_phone")
        // When the response carries a non-blank developmentCode, it is written into the code
        // field.
        result.optString("developmentCode").takeIf { it.isNotBlank() }?.let(phoneCodeField::setText)
        toast("验证码已发送")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        toast(exception.message ?: "验证码发送失败")
        return
    }
}
