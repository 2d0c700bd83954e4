/*
 * Checks that the home screen asks for notification permission once it gains focus. With the
 * activity then stopped, a chat message and a ticket handoff posted by another user must each
 * produce a system notification. Setup puts alice on the store's staff and gives bob an assigned
 * ticket, so bob can hand that ticket to her.
 */
package com.elvozo.app.chat.ui

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import com.elvozo.server.ServiceTicket
import com.elvozo.server.User
import com.elvozo.server.chat
import com.elvozo.server.pages
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** START-06, -07: the home screen asks to notify; then a message and a ticket handoff reach its user in the background. */
class HomeAlertsTest : HomeTestBase() {
    /**
     * Posts JSON as the given user under a fresh session and fails the test unless the reply is a
     * 2xx. use closes the response.
     */
    private fun post(from: User, path: String, body: JSONObject) = OkHttpClient().newCall(Request.Builder()
        .url(server.origin + "/api/business" + path).header("Authorization", "Bearer ${server.state.createSession(from)}")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }

    @Test fun homeAsksToNotifyThenAMessageAndAHandoffAreNotifiedInTheBackground() {
        val chat = direct(alice, bob)
        val store = server.state.createStore(bob.id, "一号店")
        server.state.pages.staff[store.id] = mutableSetOf(alice.id)
        // Assigned to bob with status assigned, so bob holds the ticket he hands off below.
        val ticket = ServiceTicket(server.state.newId("ticket"), chat, store.id, 0L, "核对收款").apply { assignedTo = bob.id; status = "assigned" }
        server.state.chat.tickets[ticket.id] = ticket
        val home = openHome()
        // The request waits for the window's focus; the user allows notifications.
        homeController.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        until("socket") { home.graph.repo.connectionState.value }
        // Pausing and stopping takes the home screen out of view, so both notifications are
        // checked with the app in the background.
        homeController.pause().stop()

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        post(bob, "/conversations/$chat/messages", JSONObject().put("content", "在吗？").put("message_type", "text").put("client_msg_id", "bob-1"))
        until("message notified") { shown.allNotifications.any { it.extras.getString("android.text") == "在吗？" } }
        post(bob, "/store-operations/tickets/${ticket.id}/handoff", JSONObject().put("targetUserId", alice.id)
            .put("handlingState", "not_started").put("version", ticket.version))
        until("handoff notified") { shown.allNotifications.any { it.extras.getString("android.title") == "有事项指定转交给您" } }
    }
}
