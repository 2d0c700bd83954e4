/*
 * Runs the archive-or-leave request off the main thread, then updates local state, shows a toast
 * and finishes the screen; any exception other than cancellation only shows an error toast.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun NativeGroupDetailActivity.groupLifecycleButton(owner: Boolean) {
    lifecycleScope.launch {
        try {
            withContext(Dispatchers.IO) {
                if (owner) {
                    graph.api.archiveConversation(conversationId)
                } else {
                    graph.api.leaveConversation(conversationId)
                }
            }
            // This runs back on the lifecycle scope's dispatcher, and only after the server call
            // succeeded, so a failed request leaves the repository unchanged.
            if (owner) {
                graph.repo.markGroupArchived(conversationId)
            } else {
                graph.repo.dismissGroupConversation(conversationId)
            }
            Toast.makeText(
                this@groupLifecycleButton,
                if (owner) "群聊已解散" else "已退出群聊",
                Toast.LENGTH_SHORT
            ).show()
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK)
            finish()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(this@groupLifecycleButton, errorText(e), Toast.LENGTH_LONG).show()
        }
    }
}
