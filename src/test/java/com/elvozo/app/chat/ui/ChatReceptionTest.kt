/*
 * Opens two service tickets from Bob in Alice's store conversation. Alice receives the first
 * through the reception bar's button and then sends a message, which must become that ticket's
 * reception reply. The bar then moves to the waiting ticket, counted alone, and is received the
 * same way. Once both tickets are assigned, the receive button hides.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import com.elvozo.server.createStoreConversation
import com.elvozo.server.openServiceTicket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

class ChatReceptionTest : ChatScreenSupport() {
    @Test
    fun storeStaffReceivesATicketWithTheFirstReply() {
        val store = server.state.createStore(alice.id, "幸运彩票站")
        val conv = synchronized(server.state) { server.state.createStoreConversation(store, bob.id) }
        val ticket = server.state.openServiceTicket(conv, "帮我查一下上期号码")
        // A second waiting ticket is opened so the bar has something to show after the first is
        // received.
        val next = server.state.openServiceTicket(conv, "再帮我看看这期")
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(conv.id)
        waitUntil("reception bar") { chat.receptionBar.receiveButton.isShown }

        chat.receptionBar.receiveButton.performClick()
        // The message sent right after receiving the ticket is its first reply.
        chat.send("您好，马上为您查询")
        waitUntil("ticket received") { synchronized(server.state) { ticket.assignedTo } == alice.id }
        assertEquals("您好，马上为您查询", serverMessages(conv.id).single { it.id == ticket.receptionMessageId }.content)
        // The next ticket waiting takes the bar, counted alone.
        waitUntil("next ticket") { chat.receptionBar.receiveButton.isShown && chat.findView<TextView> { it.text.startsWith("待办 1 · 再帮我看看这期") } != null }
        // The second ticket is received and answered in the same order as the first.
        chat.receptionBar.receiveButton.performClick()
        chat.send("好的")
        waitUntil("next ticket received") { synchronized(server.state) { next.assignedTo } == alice.id }
        waitUntil("bar refreshed") { !chat.receptionBar.receiveButton.isShown }
    }
}
