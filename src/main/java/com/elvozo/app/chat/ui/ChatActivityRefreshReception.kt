/*
 * Loads the reception state for the open conversation and binds it to the reception bar. Customers
 * of a store conversation get a snapshot built from their own service tickets, while everyone else
 * gets the server's store reception. Store conversations also fetch an availability label. Results
 * and errors are applied only while the sequence still equals receptionReadSequence and the guard
 * accepts the token for the current user, so a superseded read changes nothing.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.data.StoreReceptionData
import com.elvozo.app.chat.data.StoreReceptionGuard
import com.elvozo.app.chat.data.StoreReceptionSnapshot
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun ChatActivity.refreshReceptionState(
    immediate: Boolean, token: StoreReceptionGuard.Token, sequence: Long
) {
    try {
        // A delayed refresh can still be overtaken, because the sequence check below drops its
        // result if receptionReadSequence changed in the meantime.
        if (!immediate) delay(300)
        // The viewer is the customer of this store conversation, so their own tickets are read.
        val viewerIsCustomer =
            conversation?.type == "store" &&
                conversation?.customerUserId == AuthStore.userId()
        val snapshot = if (viewerIsCustomer) {
            val response = ChatGraph.api.call("/api/business/my-service-tickets") as? JSONObject
                ?: error("\u672c\u4eba\u4e8b\u9879\u683c\u5f0f\u9519\u8bef")
            // Only tickets whose conversationId equals the token's conversation are kept, so the
            // counts cover this chat alone.
            val tickets = NativePrivatePanelData.objects(response, "tickets")
                .filter { it.optLong("conversationId") == token.conversationId }
                .map { StoreReceptionData.ticket(it) }
            // Tickets in a final status are not counted as open.
            val openCount = tickets.count {
                // For example, tickets with statuses pending, completed and open give an openCount
                // of 2.
                it.status !in setOf("completed", "cancelled", "rejected", "ignored", "closed", "refunded")
            }
            StoreReceptionSnapshot(
                token.conversationId,
                openCount,
                tickets,
                conversation?.storeId
            )
        } else ChatGraph.api.getStoreReception(token.conversationId)
        // For any other conversation type availability stays null, so setAvailability receives a
        // null label.
        val availability = if (conversation?.type == "store") {
            val response = ChatGraph.api.call(
                "/api/business/store-service/conversations/$cid/availability"
            ) as? JSONObject ?: error("\u8425\u4e1a\u72b6\u6001\u683c\u5f0f\u9519\u8bef")
            NativeAvailabilityData.parse(response)
        } else null
        // This check runs after both network calls, so a late response cannot overwrite a newer
        // read or another user's state.
        if (sequence != receptionReadSequence || !receptionGuard.accepts(token, AuthStore.userId())) {
            return
        }
        receptionSnapshot = snapshot
        // The last argument is true exactly when the snapshot came from the server path rather
        // than the customer's tickets.
        receptionBar.bind(snapshot, AuthStore.userId(), receivingTicketId, !viewerIsCustomer)
        receptionBar.setAvailability(availability?.label)
    } catch (error: CancellationException) {
        throw error
    } catch (error: ChatApiException) {
        if (sequence != receptionReadSequence ||
            !receptionGuard.accepts(token, AuthStore.userId())
        ) return
        // An unauthorized or forbidden reply marks reception as denied and clears it, instead of
        // showing an error.
        if (error.http == 401 || error.http == 403) {
            receptionDenied = true
            clearReception(true)
        } else {
            val hadReception = receptionSnapshot != null
            receptionSnapshot = null
            // An error is shown only if a snapshot was displayed before; otherwise the bar is
            // simply cleared.
            if (hadReception) {
                receptionBar.showError(
                    error.message ?: "\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5"
                )
            } else receptionBar.clear()
        }
    } catch (error: Exception) {
        if (sequence != receptionReadSequence ||
            !receptionGuard.accepts(token, AuthStore.userId())
        ) return
        val hadReception = receptionSnapshot != null
        receptionSnapshot = null
        if (hadReception) {
            receptionBar.showError(
                error.message ?: "\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5"
            )
        } else receptionBar.clear()
        // Only the exception's class name is logged, not its message.
        ChatLog.w("reception refresh failed: ${error::class.java.simpleName}")
    }
}
