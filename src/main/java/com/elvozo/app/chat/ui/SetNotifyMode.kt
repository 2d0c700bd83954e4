/*
 * Saves a chosen notification mode for a conversation through the repository, then shows a short
 * toast naming the mode or describing the failure.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.ConversationEntity
import java.util.concurrent.CancellationException

internal suspend fun ConversationListActivity.setNotifyMode(entity: ConversationEntity, mode: String, modes: Array<CharSequence>, which: Int) {
        try {
            val conv = entity
            val r = graph.repo
            r.updateMySettings(conv.id, null, mode)
            // The toast shows the label at index which in modes.
            Toast.makeText(this, "已设置：${modes[which]}", Toast.LENGTH_SHORT).show()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of showing an error
            // toast.
            throw e
        } catch (e: Exception) {
            // Uses fixed fallback text when the exception has no message.
            Toast.makeText(this, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
}
