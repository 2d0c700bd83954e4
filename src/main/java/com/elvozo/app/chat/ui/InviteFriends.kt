/*
 * Asks to add the selected friend ids to the conversation, shows the outcome in a toast, then
 * reloads; any exception other than cancellation shows an error toast instead.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeGroupDetailActivity.inviteFriends(selected: LinkedHashSet<Long>) {
    try {
        // Only the request runs on the IO dispatcher, and the toasts and load() run back on the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            graph.api.requestConversationMembers(conversationId, selected.toList())
        }
        // A true approval_required means a join request was filed; if the flag is missing it
        // counts as false.
        Toast.makeText(
            this,
            if (result.optBoolean("approval_required", false)) "入群申请已提交" else "好友已加入群聊",
            Toast.LENGTH_SHORT,
        ).show()
        load()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(this, errorText(e), Toast.LENGTH_LONG).show()
    }
}
