/*
 * Opens a direct chat with the contact in p. It refreshes conversations, resolves the conversation
 * from p's id, then closes the dialog and starts ChatActivity.
 */
package com.elvozo.app.chat.ui

import android.app.Dialog
import android.widget.TextView

import org.json.JSONObject

import java.util.concurrent.CancellationException

internal suspend fun openFriendChat(
    activity: NativeContactsActivity,
    p: JSONObject,
    dialog: Dialog,
    messageView: TextView,
) {
    try {
        activity.graph.repo.refreshConversations()
        val conversationId = activity.graph.repo.resolveConversationId(p.optLong("id"), "direct")
        // A non-positive id throws into the catch, so the dialog stays open.
        check(conversationId > 0) { "会话编号无效" }
        dialog.dismiss()
        activity.startActivity(ChatActivity.intent(activity, conversationId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        activity.toast(e.message ?: "打开聊天失败")
        // Lets the user retry. Cancellation skips this.
        messageView.isEnabled = true
    }
}
