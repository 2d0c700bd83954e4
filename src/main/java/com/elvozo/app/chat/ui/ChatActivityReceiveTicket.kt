/*
 * Sends a claim to take a store ticket and updates the chat screen from the server's answer. The
 * call carries the ticket's id, version and template key, the operation's string and optional
 * custom text. Success also needs the reply to confirm the reception message and the assignee.
 * Each outcome first checks that receptionGuard still accepts the token for the current user.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.data.StoreReceptionGuard
import com.elvozo.app.chat.data.StoreReceptionTicket
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import java.util.concurrent.CancellationException

internal suspend fun ChatActivity.receiveTicketFlow(latest: StoreReceptionTicket, operation: Pair<Long, String>, customText: String?, token: StoreReceptionGuard.Token, restoreDraftOnFailure: Boolean) {
            try {
                val result = ChatGraph.api.receiveStoreTicket(latest.id, latest.version, operation.second, latest.templateKey, customText)
                val first = result.replyMessageId
                // The first reply must exist, be the ticket's reception message, and the ticket must be assigned to this user.
                require(
                    first != null && first > 0L &&
                        result.ticket.assignedTo == token.userId &&
                        result.ticket.receptionMessageId == first
                ) { "接待首句未确认，请刷新核对" }
                // This check runs after the suspending call, so a user change during the request
                // leaves this screen untouched.
                if (!receptionGuard.accepts(token, AuthStore.userId())) return
                receiveOperations.remove(latest.id)
                pendingReceptionTicketId = null
                inputBar.clearWorkMode()
                ChatGraph.repo.requestTailFetch(cid, true)
                Toast.makeText(this, "已接待，请继续处理待办", Toast.LENGTH_SHORT).show()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: ChatApiException) {
                if (!receptionGuard.accepts(token, AuthStore.userId())) return
                when (error.http) {
                    // Auth failures drop every pending receive operation, not only this ticket's,
                    // and mark reception denied.
                    401, 403 -> {
                        receptionDenied = true
                        receiveOperations.clear()
                        clearReception(true)
                    }
                    409 -> {
                        receiveOperations.remove(latest.id)
                        pendingReceptionTicketId = null
                        inputBar.clearWorkMode()
                        Toast.makeText(this, "接待状态已变化，正在刷新负责人", Toast.LENGTH_LONG).show()
                    }
                    else -> Toast.makeText(this, error.message ?: "接待结果未确认，请刷新后核实或重试", Toast.LENGTH_LONG).show()
                }
                // The draft is put back only when the field is blank, so text typed during the
                // request is not overwritten.
                if (restoreDraftOnFailure && customText != null && inputBar.edit.text.isBlank()) {
                    inputBar.edit.setText(customText)
                }
            } catch (error: Exception) {
                if (!receptionGuard.accepts(token, AuthStore.userId())) return
                if (restoreDraftOnFailure && customText != null && inputBar.edit.text.isBlank()) {
                    inputBar.edit.setText(customText)
                }
                Toast.makeText(this, "接待结果未确认，请刷新后核实或重试", Toast.LENGTH_LONG).show()
                // Only the exception's class name is logged.
                ChatLog.w("receive failed: ${error.javaClass.simpleName}")
            } finally {
                // This runs on success and failure alike, so receivingTicketId is cleared and
                // reception refreshed whenever the guard still holds.
                if (receptionGuard.accepts(token, AuthStore.userId())) {
                    receivingTicketId = null
                    refreshReception(true)
                }
            }
}
