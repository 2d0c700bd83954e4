/*
 * Sends a quick phrase into a store reception: it fetches the current reception, picks the ticket
 * to use, asks the server for the phrase text, then hands the text to receiveTicket. After each
 * network call it re-checks that the request, chat, identity and reception guard are unchanged and
 * the input bar is blank, and quietly stops if not. Other failures refresh the reception and show
 * a toast, and quickPhraseBusy is cleared on every exit.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.NativeReceptionOpenData
import com.elvozo.app.chat.data.StoreReceptionGuard
import com.elvozo.app.chat.data.StoreReceptionSnapshot
import com.elvozo.app.chat.data.StoreReceptionTicket
import com.elvozo.app.chat.net.AuthStore
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun ChatActivity.sendQuickPhrase(
    requestedCid: Long,
    request: Long,
    identity: AuthStore.Snapshot,
    token: StoreReceptionGuard.Token,
    initial: StoreReceptionSnapshot,
    ticket: StoreReceptionTicket,
    phrase: NativeChatPhrase,
    library: NativePhraseLibrary,
) {
    // Starts as the passed ticket and is replaced by the one selected from fresh reception data.
    var activeTicket = ticket
    try {
        val opened = graph.api.getStoreReception(requestedCid)
        // Drop the result if the chat, identity, reception or input changed meanwhile
        if (
            request != quickPhraseRequest ||
            cid != requestedCid ||
            !AuthStore.isCurrentIdentity(identity) ||
            !receptionGuard.accepts(token, identity.userId) ||
            inputBar.edit.text.isNotBlank()
        ) return
        activeTicket = NativeReceptionOpenData.selected(
            initial = initial,
            fresh = opened,
            actor = identity.userId,
            ticketId = ticket.id,
        )
        val resolution = graph.api.resolveChatPhrase(
            conversationId = requestedCid,
            id = phrase.id,
            version = phrase.version,
            operationId = UUID.randomUUID().toString(),
            storeId = initial.storeId,
            learningRevision = library.settings.learningRevision,
        )
        // Checked again because state may change while the resolve call is suspended.
        if (
            request != quickPhraseRequest ||
            cid != requestedCid ||
            !AuthStore.isCurrentIdentity(identity) ||
            !receptionGuard.accepts(token, identity.userId) ||
            inputBar.edit.text.isNotBlank()
        ) return
        if (resolution.requiresFactConfirmation) {
            // This message reaches the user through the toast in the catch block below.
            throw IllegalArgumentException("此短语需要核实事实，请编辑后发送")
        }
        receiveTicket(activeTicket, resolution.text)
    } catch (fault: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing an error toast.
        throw fault
    } catch (fault: Exception) {
        // Refresh and toast only if the user is still on the same chat and identity.
        if (cid == requestedCid && AuthStore.isCurrentIdentity(identity)) {
            refreshReception(true)
            Toast.makeText(
                this,
                fault.message ?: "接待未确认，请刷新后重试",
                Toast.LENGTH_LONG,
            ).show()
        }
    } finally {
        quickPhraseBusy = false
    }
}
