/*
 * Saves a new elvozoId from the field, sending the password field's text with it, and replaces
 * profile with the returned user when the response has one.
 */
package com.elvozo.app.chat.ui

import android.widget.EditText
import java.util.concurrent.CancellationException

internal suspend fun NativeContactsActivity.saveElvozoId(
    elvozoIdField: EditText,
    idPasswordField: EditText,
) {
    try {
        val nextId = elvozoIdField.text.toString().trim()
        // A blank or unchanged id skips the request, yet the success toast still shows.
        if (nextId.isNotBlank() && nextId != profile.optString("elvozoId")) {
            val result = graph.api.updateElvozoId(nextId, idPasswordField.text.toString())
            profile = result.optJSONObject("user") ?: profile
        }
        toast("彩枢汇号已更新")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        toast(exception.message ?: "保存失败")
        return
    }
}
