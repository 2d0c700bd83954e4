/*
 * Resolves a quick phrase through the API and sends its text as a reply in the chat captured at
 * request time. After each suspending call it stops if the chat or identity changed. It also skips
 * sending when the input holds text or the activity is finishing. The busy flag is cleared on
 * every exit.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import java.util.UUID
import java.util.concurrent.CancellationException

private suspend fun sendOrdinaryQuickPhrase(
    activity: ChatActivity, requestedCid: Long, phrase: NativeChatPhrase, store: Long?,
    library: NativePhraseLibrary, identity: AuthStore.Snapshot, replyTarget: MessageEntity,
) {
    try {
        val resolved = activity.graph.api.resolveChatPhrase(
            requestedCid, phrase.id, phrase.version, UUID.randomUUID().toString(), store,
            library.settings.learningRevision,
        )
        if (activity.cid != requestedCid || !AuthStore.isCurrentIdentity(identity)) return
        if (activity.inputBar.edit.text.isNotBlank() || activity.isFinishing) return
        // `require` throws IllegalArgumentException, so the catch below shows this message as a
        // toast.
        require(!resolved.requiresFactConfirmation) { "此短语需要核实事实，请编辑后发送" }
        activity.graph.repo.sendText(requestedCid, resolved.text, replyTarget)
        if (activity.cid != requestedCid || !AuthStore.isCurrentIdentity(identity)) return
        activity.setReplying(null)
        activity.scrollToBottom()
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { if (activity.cid == requestedCid && AuthStore.isCurrentIdentity(identity)) { Toast.makeText(activity, e.message ?: "短语发送失败，请核对消息", Toast.LENGTH_LONG).show() }
    } finally { activity.quickPhraseBusy = false }
}
