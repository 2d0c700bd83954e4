/*
 * Sends a receive request for a store ticket and accepts it only if the response shows the ticket
 * assigned to the token's user, with the returned reply as its reception message. After the
 * network call, every branch first checks receptionGuard.accepts against the current AuthStore
 * user. When that check fails, a result that comes back after the identity or guard state changed
 * is dropped without touching the UI. Success clears this ticket's pending state and requests a
 * tail fetch. 401/403 revokes reception, 409 drops the local pending state, and other failures
 * restore the draft and ask the user to verify. The finally block clears receivingTicketId and
 * refreshes reception whenever the guard still accepts.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.data.StoreReceptionGuard
import com.elvozo.app.chat.data.StoreReceptionTicket
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import java.util.concurrent.CancellationException

internal suspend fun ChatActivity.receiveTicketAndRefresh(
    latest: StoreReceptionTicket,
    operation: Pair<Long, String>,
    customText: String?,
    token: StoreReceptionGuard.Token,
    restoreDraftOnFailure: Boolean,
) {
    try {
        // The request carries the ticket's id and version, the operation's second component, the
        // template key and the optional custom text.
        val response = ChatGraph.api.receiveStoreTicket(
            latest.id,
            latest.version,
            operation.second,
            latest.templateKey,
            customText,
        )
        // The ticket must now be assigned to us with our reply recorded as its reception message.
        val confirmedReply =
            response.replyMessageId?.takeIf { it > 0 } != null &&
                response.ticket.assignedTo == token.userId &&
                response.ticket.receptionMessageId == response.replyMessageId
        // A null or zero replyMessageId, or a ticket assigned to someone else, fails here. The
        // resulting IllegalArgumentException falls to the generic Exception branch, which restores
        // the draft and shows the unconfirmed message.
        if (!confirmedReply) {
            throw IllegalArgumentException("接待首句未确认，请刷新核对")
        }
        if (!receptionGuard.accepts(token, AuthStore.userId())) return
        receiveOperations.remove(latest.id)
        pendingReceptionTicketId = null
        inputBar.clearWorkMode()
        ChatGraph.repo.requestTailFetch(cid, true)
        android.widget.Toast.makeText(this, "已接待，请继续处理待办", android.widget.Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ChatApiException) {
        if (!receptionGuard.accepts(token, AuthStore.userId())) return
        when (e.http) {
            401, 403 -> {
                // An authorization failure drops every pending receive operation, not just this
                // ticket's.
                receptionDenied = true
                receiveOperations.clear()
                clearReception(true)
            }
            409 -> {
                // On a conflict, only this ticket's local state is dropped, and refreshReception
                // in finally reloads the current owner.
                receiveOperations.remove(latest.id)
                pendingReceptionTicketId = null
                inputBar.clearWorkMode()
                android.widget.Toast.makeText(this, "接待状态已变化，正在刷新负责人", android.widget.Toast.LENGTH_LONG).show()
            }
            else -> {
                android.widget.Toast.makeText(this, e.message ?: "接待结果未确认，请刷新后核实或重试", android.widget.Toast.LENGTH_LONG).show()
            }
        }
        // The draft comes back only if the input is still blank, so anything typed meanwhile is
        // kept.
        if (restoreDraftOnFailure && customText != null && inputBar.edit.text.isBlank()) {
            inputBar.edit.setText(customText)
        }
    } catch (e: Exception) {
        if (!receptionGuard.accepts(token, AuthStore.userId())) return
        if (restoreDraftOnFailure && customText != null && inputBar.edit.text.isBlank()) {
            inputBar.edit.setText(customText)
        }
        android.widget.Toast.makeText(this, "接待结果未确认，请刷新后核实或重试", android.widget.Toast.LENGTH_LONG).show()
        // Only the exception's class name is logged.
        ChatLog.w("receive failed: ${e.javaClass.simpleName}")
    } finally {
        if (receptionGuard.accepts(token, AuthStore.userId())) {
            receivingTicketId = null
            refreshReception(true)
        }
    }
}
