/*
 * Changes the account phone number, then reloads the profile; errors are shown as a toast.
 */
package com.elvozo.app.chat.ui

import android.widget.EditText

private suspend fun NativeContactsActivity.changePhoneAndReload(
    phone: EditText, phoneCode: EditText, phonePassword: EditText,
) {
    try {
        graph.api.changePhone(phone.text.toString().trim(), phoneCode.text.toString().trim(), phonePassword.text.toString())
        toast("手机号已修改并保持默认隐藏")
        // If the reply has no user object, the current profile is kept.
        profile = graph.api.getAccountProfile().optJSONObject("user") ?: profile
    } catch (e: Exception) {
        toast(e.message ?: "手机号修改失败")
    }
}
