/*
 * Drives the home screen end to end against the test server. A friend request posted over plain
 * HTTP by a third user must show up as a badge through the socket. The badge leads through the
 * contacts page to an acceptance that the server records. Search on the home header must then list
 * an existing friend whose row starts a chat. Each step waits with until, because socket pushes
 * and network replies arrive outside the main looper.
 */
package com.elvozo.app.chat.ui

import android.widget.EditText
import android.widget.TextView
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.has
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * LIST-04, SOCIAL-01 and the friend half of LIST-03: the request badge follows the socket and opens the contacts,
 * where the request is accepted; search finds friends.
 */
class FriendsOnHomeTest : HomeTestBase() {
    @Test fun requestBadgeCountsIncomingRequestsOpensContactsAndSearchOpensAFriendsChat() {
        server.state.makeFriends(alice.id, bob.id)
        val carol = server.state.createUser("13800000003", "secret123", "Carol")
        val home = openHome()
        // Waiting for the socket first matters, because the request below is only seen live if the
        // connection is already up to receive the push.
        until("socket") { home.graph.repo.connectionState.value }
        val request = Request.Builder().url(server.origin + "/api/business/friends/requests")
            .header("Authorization", "Bearer ${server.state.createSession(carol)}")
            .post("""{"userId":${alice.id}}""".toRequestBody("application/json".toMediaType())).build()
        // The request goes straight to the server as carol and bypasses the app, so the badge can
        // only come from the pushed event.
        OkHttpClient().newCall(request).execute().close()
        until("badge") { home.window.decorView.all().any { it is TextView && it.isShown && it.text == "新的朋友 1" } }
        home.header("新的朋友 1").performClick()
        val contacts = Robolectric.buildActivity(NativeContactsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        until("contacts") { contacts.has("群发消息") }
        contacts.click("新的朋友")
        contacts.click("接受")
        until("accepted") { server.state.friendship(alice.id, carol.id)?.status == "accepted" }

        home.header("搜索").performClick()
        home.window.decorView.find<EditText>().setText("Bo")
        until("friend found") { home.window.decorView.all().any { it is TextView && it.isShown && it.text == "好友：Bob" } }
        home.window.decorView.all().first { it is TextView && it.text == "好友：Bob" }.performClick()
        var chat = shadowOf(home).nextStartedActivity
        // The chat activity may already be queued when the click returns, or it may start later.
        // The loop keeps the first non-null intent it sees, since nextStartedActivity removes each
        // intent it returns.
        until("chat") { chat != null || shadowOf(home).nextStartedActivity.also { chat = it } != null }
        assertEquals(ChatActivity::class.java.name, chat!!.component?.className)
    }
}
