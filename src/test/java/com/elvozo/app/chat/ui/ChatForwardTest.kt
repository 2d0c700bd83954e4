/*
 * Forwards one of Bob's text messages from the direct chat into a group. It then checks that the
 * group on the server holds the same text with Alice as the sender. The group is created before
 * sign-in and the conversation list is refreshed explicitly, so the picker opened from the
 * long-press menu knows both of Alice's conversations.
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

class ChatForwardTest : ChatScreenSupport() {
    @Test
    fun forwardPutsTheMessageInAnotherConversation() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        // The server id returned here is how the test finds Bob's bubble on screen.
        val tip = bobApi("POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", "今晚开奖").put("message_type", "text").put("client_msg_id", "bob-2")).getLong("id")
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id))
        signIn(alice)
        // Refreshing here puts the new group into Alice's local conversations before the picker is
        // built.
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(cid)
        waitUntil("Bob's message") { chat.shown().any { it.serverId == tip } }

        chat.menu(chat.shown().first { it.serverId == tip }, "逐条转发")
        // Two entries are expected: Alice's direct chat with Bob and 彩友群.
        waitUntil("conversation picker") { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView?.adapter?.count == 2 }
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        // The group is picked by title instead of position, so the picker's ordering does not
        // matter.
        picker.clickOnItem(picker.items.indexOf("彩友群"))
        // The forwarded copy must carry Alice as its sender, not Bob.
        waitUntil("forwarded") { serverMessages(group.id).any { it.content == "今晚开奖" && it.senderId == alice.id } }
    }
}
