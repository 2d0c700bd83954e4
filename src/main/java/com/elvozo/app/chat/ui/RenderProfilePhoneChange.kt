/*
 * Submits the trimmed phone and code with the untrimmed password to changePhone, then reloads the
 * account profile so that profile holds the updated user.
 */
package com.elvozo.app.chat.ui

import android.widget.EditText
import java.util.concurrent.CancellationException

internal suspend fun NativeContactsActivity.changePhoneNumber(
    phoneField: EditText,
    phoneCodeField: EditText,
    phonePasswordField: EditText,
) {
    try {
        graph.api.changePhone(
            phoneField.text.toString().trim(),
            phoneCodeField.text.toString().trim(),
            phonePasswordField.text.toString(),
        )
        toast("手机号已修改并保持默认隐藏")
        profile = graph.api.getAccountProfile().optJSONObject("user") ?: profile
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failure toast.
        throw exception
    } catch (exception: Exception) {
        toast(exception.message ?: "手机号修改失败")
        return
    }
}
