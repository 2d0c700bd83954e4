/*
 * Sends an ordinary quick phrase: the server turns the phrase into text, and the repository sends
 * it only if the same conversation and identity are still active and the input box is empty.
 * Failures show a toast, but only to the same conversation and identity.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun ChatActivity.sendOrdinaryQuickPhrase(
    requestedCid: Long,
    phrase: NativeChatPhrase,
    store: Long?,
    library: NativePhraseLibrary,
    identity: AuthStore.Snapshot,
    replyTarget: MessageEntity?,
) {
    try {
        // Each call makes a new idempotency key.
        val resolved = graph.api.resolveChatPhrase(
            conversationId = requestedCid,
            id = phrase.id,
            version = phrase.version,
            operationId = UUID.randomUUID().toString(),
            storeId = store,
            learningRevision = library.settings.learningRevision,
        )
        // The conversation or login may have changed while the request was waiting, so the
        // resolved text is dropped silently.
        if (cid != requestedCid || !AuthStore.isCurrentIdentity(identity)) return
        // A draft the user has started typing blocks the send, so it is never overwritten or sent
        // alongside.
        if (inputBar.edit.text.isNotBlank() || isFinishing) return
        if (resolved.requiresFactConfirmation) {
            // Throwing sends control to the generic catch, which shows this message as a toast.
            throw IllegalArgumentException("此短语需要核实事实，请编辑后发送")
        }

        graph.repo.sendText(requestedCid, resolved.text, replyTarget)
        // This is checked again so that clearing the reply and scrolling only touch the screen the
        // message belongs to.
        if (cid == requestedCid && AuthStore.isCurrentIdentity(identity)) {
            setReplying(null)
            scrollToBottom()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is neither swallowed nor shown as an error.
        throw e
    } catch (e: Exception) {
        if (cid == requestedCid && AuthStore.isCurrentIdentity(identity)) {
            Toast.makeText(this, e.message ?: "短语发送失败，请核对消息", Toast.LENGTH_LONG).show()
        }
    } finally {
        // The finally block runs on every path, including early returns, so the busy flag is
        // always released.
        quickPhraseBusy = false
    }
}
