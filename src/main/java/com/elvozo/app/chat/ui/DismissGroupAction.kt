/*
 * Asks the activity's repository to dismiss one group conversation by id, and shows any failure
 * other than cancellation as a toast.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.ConversationEntity
import java.util.concurrent.CancellationException

class DismissGroupAction(private val activity: ConversationListActivity, private val entity: ConversationEntity) {
    suspend fun execute() {
        try {
            activity.graph.repo.dismissGroupConversation(entity.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null exception message falls back to the fixed failure text.
            Toast.makeText(activity, e.message ?: "删除失败", Toast.LENGTH_LONG).show()
        }
    }
}
