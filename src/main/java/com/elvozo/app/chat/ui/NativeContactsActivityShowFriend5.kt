/*
 * Resolves the direct conversation for the friend's id, closes the dialog and opens the chat. Any
 * failure shows a toast and re-enables the message view.
 */
package com.elvozo.app.chat.ui

import android.app.Dialog
import android.widget.TextView

import java.util.concurrent.CancellationException

import org.json.JSONObject

private suspend fun openFriendChat(activity: NativeContactsActivity, p: JSONObject, dialog: Dialog, messageView: TextView) {
    try {
        val conversationId = activity.graph.repo.resolveConversationId(p.optLong("id"), "direct")
        if (conversationId <= 0) {
            throw IllegalStateException("会话编号无效")
        }
        dialog.dismiss()
        activity.startActivity(ChatActivity.intent(activity, conversationId))
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of showing a failure
        // toast.
        throw error
    } catch (error: Exception) {
        activity.toast(error.message ?: "打开聊天失败")
        messageView.isEnabled = true
    }
}
