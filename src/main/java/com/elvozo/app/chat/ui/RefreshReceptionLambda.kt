/*
 * Loads the reception state for the current conversation and shows it in the reception bar, after
 * a short wait unless immediate. When the signed-in user is the store conversation's customer, the
 * snapshot is built from their service tickets for this conversation. Otherwise the store
 * reception endpoint is used. Store conversations also fetch availability. Results and errors are
 * applied only while the passed sequence still equals receptionReadSequence and receptionGuard
 * accepts the token for the current user, so a superseded call leaves the activity state
 * untouched.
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

private suspend fun ChatActivity.refreshReceptionLambda(immediate: Boolean, token: StoreReceptionGuard.Token, sequence: Long) {
        try {
            if (!immediate) {
                delay(300)
            }
            // The store conversation's own customer builds the snapshot from their tickets; others load the store reception.
            val ownTickets = conversation?.type == "store" && conversation?.customerUserId == AuthStore.userId()
            val reception = if (ownTickets) {
                val tickets = NativePrivatePanelData.objects(
                    ChatGraph.api.call("/api/business/my-service-tickets") as? JSONObject
                        ?: throw IllegalStateException("本人事项格式错误"),
                    "tickets"
                )
                    .filter { it.optLong("conversationId") == token.conversationId }
                    .map(StoreReceptionData::ticket)
                StoreReceptionSnapshot(
                    token.conversationId,
                    tickets.count { it.status !in setOf("completed", "cancelled", "rejected", "ignored", "closed", "refunded") },
                    tickets,
                    conversation?.storeId
                )
            } else ChatGraph.api.getStoreReception(token.conversationId)
            // Non-store conversations get null, so setAvailability receives a null label.
            val availability = if (conversation?.type == "store") {
                (ChatGraph.api.call("/api/business/store-service/conversations/$cid/availability") as? JSONObject
                    ?: throw IllegalStateException("营业状态格式错误")).let(NativeAvailabilityData::parse)
            } else null
            if (sequence == receptionReadSequence && receptionGuard.accepts(token, AuthStore.userId())) {
                receptionSnapshot = reception
                receptionBar.bind(reception, AuthStore.userId(), receivingTicketId, !ownTickets)
                receptionBar.setAvailability(availability?.label)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled refresh is never shown as an error.
            throw e
        } catch (e: ChatApiException) {
            if (sequence != receptionReadSequence || !receptionGuard.accepts(token, AuthStore.userId())) return
            // An auth refusal sets receptionDenied and clears the reception instead of showing a
            // message.
            if (e.http == 401 || e.http == 403) {
                receptionDenied = true
                clearReception(true)
            } else {
                // A previously shown snapshot turns into an error message. With nothing shown, the
                // bar is simply cleared. The snapshot is dropped either way.
                val keep = receptionSnapshot != null
                receptionSnapshot = null
                if (keep) receptionBar.showError(e.message ?: "请刷新后重试") else receptionBar.clear()
            }
        } catch (e: Exception) {
            if (sequence != receptionReadSequence || !receptionGuard.accepts(token, AuthStore.userId())) return
            val keep = receptionSnapshot != null
            receptionSnapshot = null
            if (keep) receptionBar.showError(e.message ?: "请刷新后重试") else receptionBar.clear()
            // Only the exception class name is logged.
            ChatLog.w("reception refresh failed: ${e.javaClass.simpleName}")
        }
}
