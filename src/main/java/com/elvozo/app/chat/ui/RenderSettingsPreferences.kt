/*
 * Saves the muted checkbox state and the chosen sound as account preferences, then toasts success
 * or the error message.
 */
package com.elvozo.app.chat.ui

import android.widget.CheckBox
import android.widget.Spinner
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeContactsActivity.saveReminderSettings(
    muted: CheckBox,
    values: Array<String>,
    sound: Spinner,
) {
    try {
        graph.api.updateAccountPreferences(JSONObject()
            .put("chatMuted", muted.isChecked)
            .put("chatSound", values[sound.selectedItemPosition]))
        toast("提醒设置已保存")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        toast(exception.message ?: "保存失败")
        return
    }
}
