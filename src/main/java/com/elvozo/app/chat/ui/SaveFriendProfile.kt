/*
 * Saves a friend's remark, category and mute flag, then reloads the social data, closes the dialog
 * and redraws. On failure it shows a toast and re-enables the save button.
 */
package com.elvozo.app.chat.ui

import android.app.Dialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun NativeContactsActivity.saveFriendProfile(
    p: JSONObject, remark: EditText, category: EditText, muted: CheckBox,
    dialog: Dialog, save: TextView,
) {
    // Set once the profile update went through, so a later failure is reported as a refresh failure.
    var saved = false
    try {
        graph.api.updateFriendProfile(p.optLong("id"), remark.text.toString(), category.text.toString(), muted.isChecked)
        saved = true
        social = graph.api.getSocial()
        dialog.dismiss()
        render()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error toast.
        throw e
    } catch (e: Exception) {
        val message = if (saved) "备注已保存，但刷新失败：${e.message}" else e.message ?: "保存失败"
        toast(message)
        save.isEnabled = true
    }
}
