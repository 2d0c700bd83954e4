/*
 * Broadcasts one message to the given friend ids through graph.api and shows the sent and failed
 * counts, plus the distinct failure reasons, in a dialog. On success it clears the selection and
 * draft and goes to friends; on error it toasts. The sending flag is always reset.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.app.Dialog
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun NativeContactsActivity.sendBroadcast(
    ids: List<Long>,
    message: String,
    sendingDialog: Dialog,
) {
    try {
        val result = graph.api.broadcastToFriends("", ids, message)
        sendingDialog.dismiss()
        val failed = result.optInt("failed")
        val failures = result.optJSONArray("failures") ?: JSONArray()
        // Entries that are not objects are dropped, and duplicate reasons collapse, so two
        // failures with the same reason print it once.
        val reasons = (0 until failures.length())
            .mapNotNull { failures.optJSONObject(it)?.optString("reason") }
            .distinct()
            .joinToString("；")
        AlertDialog.Builder(this)
            .setTitle("群发结果")
            .setMessage("成功 ${result.optInt("sent")} 人，失败 $failed 人${if (reasons.isBlank()) "" else "\n$reasons"}")
            .setPositiveButton("知道了", null)
            .show()
        selectedIds.clear()
        broadcastDraft = ""
        navigate("friends")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        sendingDialog.dismiss()
        toast((exception.message ?: "发送失败") + "，请先核对会话记录后再决定是否重发")
    } finally {
        sending = false
    }
}
