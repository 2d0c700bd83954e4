/*
 * Accepts a store reception ticket by sending a quick phrase as its first reply. It first reloads
 * the reception state, then works out the selection from the initial snapshot, the fresh snapshot
 * and the ticket, then resolves the phrase text. After each network call it checks the same four
 * conditions again: the request is still the latest one, the conversation is the same, the
 * identity is the same, and the reception guard still accepts the token. Any failure refreshes the
 * reception view with an error and shows a toast.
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

private suspend fun ChatActivity.sendReceptionQuickPhrase(
    requestedCid: Long,
    request: Long,
    identity: AuthStore.Snapshot,
    token: StoreReceptionGuard.Token,
    initial: StoreReceptionSnapshot,
    ticket: StoreReceptionTicket,
    phrase: NativeChatPhrase,
    library: NativePhraseLibrary,
) {
    try {
        val fresh = graph.api.getStoreReception(requestedCid)
        // The check `request != quickPhraseRequest` means a newer quick-phrase tap replaces this
        // one, and this call then exits without acting.
        if (
            request != quickPhraseRequest ||
            cid != requestedCid ||
            !AuthStore.isCurrentIdentity(identity) ||
            !receptionGuard.accepts(token, identity.userId)
        ) return
        if (inputBar.edit.text.isNotBlank()) return

        // The selection is computed before the phrase is resolved, so a problem here throws before
        // any phrase request is made.
        val selected = NativeReceptionOpenData.selected(
            initial = initial,
            fresh = fresh,
            actor = identity.userId,
            ticketId = ticket.id,
        )
        // The fallback store token comes from the initial snapshot, not the fresh one.
        val resolved = graph.api.resolveChatPhrase(
            conversationId = requestedCid,
            id = phrase.id,
            version = phrase.version,
            operationId = UUID.randomUUID().toString(),
            storeId = initial.storeId,
            learningRevision = library.settings.learningRevision,
        )
        // These checks are repeated because `resolveChatPhrase` suspended, and the state may have
        // changed in the meantime.
        if (
            request != quickPhraseRequest ||
            cid != requestedCid ||
            !AuthStore.isCurrentIdentity(identity) ||
            !receptionGuard.accepts(token, identity.userId)
        ) return
        if (inputBar.edit.text.isNotBlank()) return
        if (resolved.requiresFactConfirmation) {
            throw IllegalArgumentException("此短语需要核实事实，请编辑后发送")
        }
        receiveTicket(selected, resolved.text)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The error path checks only the conversation and identity, not the request counter or the
        // guard token.
        if (cid == requestedCid && AuthStore.isCurrentIdentity(identity)) {
            refreshReception(true)
            Toast.makeText(
                this,
                e.message ?: "接待未确认，请刷新后重试",
                Toast.LENGTH_LONG,
            ).show()
        }
    } finally {
        // The busy flag is cleared on every path.
        quickPhraseBusy = false
    }
}
