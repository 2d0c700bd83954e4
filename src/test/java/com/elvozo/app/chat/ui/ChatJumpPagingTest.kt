/*
 * Opens a conversation of 45 messages directly at the third one. It checks that the jump target
 * and the newest message both end up on screen. This shows the screen loads history around the
 * target and pages up to the latest message.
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

class ChatJumpPagingTest : ChatScreenSupport() {
    @Test
    fun opensAtAnOlderMessageAndPagesHistory() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        // Bob sends messages 第1条 to 第45条. ids keeps their server ids in send order, so ids[2] is
        // 第3条.
        val ids = (1..45).map { n ->
            bobApi("POST", "/api/business/conversations/$cid/messages",
                JSONObject().put("content", "第${n}条").put("message_type", "text").put("client_msg_id", "bob-p$n")).getLong("id")
        }
        signIn(alice)
        // The second argument to open is the message id to jump to.
        val chat = open(cid, ids[2])
        // The test waits for the adapter to report the target as loaded before asserting.
        waitUntil("jumped to the third message") { chat.adapter.isLoaded(ids[2]) }
        assertTrue(chat.shown().any { it.content == "第3条" })
        // Both the 3rd and the 45th message must be shown, so the loaded range spans from the jump
        // point to the newest message.
        assertTrue(chat.shown().any { it.content == "第45条" })
    }
}
