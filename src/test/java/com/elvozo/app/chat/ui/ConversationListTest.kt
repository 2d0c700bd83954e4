package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.elvozo.app.chat.ui.widget.ConversationAvatarView
import com.elvozo.server.User
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.elvozo.app.nativeapp.NativeCalculatorActivity
import com.elvozo.app.nativeapp.NativeLotteryActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * LIST-01, 03, 05, 06, 11 and pinning: the rows (group avatars, a recall, a recall while home is open), feature rows,
 * search and row actions.
 */
class ConversationListTest : HomeTestBase() {
    private fun post(from: User, path: String, body: JSONObject) = OkHttpClient().newCall(Request.Builder()
        .url(server.origin + "/api/business" + path).header("Authorization", "Bearer ${server.state.createSession(from)}")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }

    @Test fun listsSearchesPinsMutesAndDismissesAGroupAndShowsALiveRecall() {
        val chat = direct(alice, bob)
        say(chat, bob, "早上好", minutesAgo = 30)
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id)).id
        say(group, bob, "今晚开奖", minutesAgo = 5)
        server.state.chat.messages.last().recalledBy = bob.id
        val home = openHome()
        until("newest first") { home.titles() == listOf("彩友群", "Bob") }
        // The group row draws its members' avatars, and its recalled last message reads as the chat shows a recall.
        assertEquals("群成员组合头像（2人）", home.row("彩友群").find<ConversationAvatarView>().contentDescription)
        assertTrue(home.row("彩友群").all().any { it is TextView && it.text == "\"Bob\"撤回了一条消息" })
        // The socket's first sync ends with a list refresh; row actions come after it, as a user's would.
        until("socket") { home.graph.repo.connectionState.value }
        val running = home.graph.sync.javaClass.getDeclaredField("running").apply { isAccessible = true }
        until("first sync") { running.getBoolean(home.graph.sync) == false }
        // The AI entry and feature rows open their catalog screen through MainActivity; one not built yet says so.
        home.row("开奖结果").performClick()
        assertEquals(NativeLotteryActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.row("AI助手").performClick()
        assertEquals(NativeAiActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.row("福彩3D计算").performClick()
        assertEquals(NativeCalculatorActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.row("实用工具").performClick()
        assertEquals("该功能即将开放", ShadowToast.getTextOfLatestToast())

        home.header("搜索").performClick()
        home.window.decorView.find<EditText>().setText("早上")
        assertEquals(listOf("Bob"), home.titles())
        home.header("搜索").performClick()

        home.actions("Bob", 0)
        until("pinned") { home.titles().first() == "Bob" }
        assertTrue(alice.id in server.state.chat.conversations.getValue(chat).pinned)

        home.actions("Bob", 1)
        dialogTitled("消息提醒")
        shadowOf(latestDialog()).clickOnItem(2)
        until("muted") { server.state.chat.conversations.getValue(chat).notifyMode[alice.id] == "none" }

        // The group is dissolved: the server drops it and says so on the socket; then it can be deleted.
        server.state.chat.conversations.remove(group)
        server.push(alice.id, JSONObject().put("type", "conversation-updated").put("conversation_id", group).put("archived", true))
        until("archived") { runBlocking { home.graph.repo.convDao.localState(alice.id, 0, group) }?.archived == true }
        home.actions("彩友群", 2)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("dismissed") { home.titles() == listOf("Bob") }

        // Bob sends, then recalls his message while home is open: the row reads as a fetched list shows a recall.
        post(bob, "/conversations/$chat/messages", JSONObject().put("content", "在吗？").put("message_type", "text").put("client_msg_id", "bob-1"))
        until("live message") { home.row("Bob").all().any { it is TextView && it.text == "在吗？" } }
        val sent = synchronized(server.state) { server.state.chat.messages.last() }
        post(bob, "/messages/${sent.id}/recall", JSONObject().put("version", sent.version))
        until("live recall") { home.row("Bob").all().any { it is TextView && it.text == "\"Bob\"撤回了一条消息" } }
    }
}
