/*
 * Drives the contacts screen end to end against the test server. It gives the shadowed
 * connectivity manager a validated internet network, signs Alice in, opens NativeContactsActivity,
 * and waits for the socket and a friend count of zero. It then makes Alice and Bob friends on the
 * server and pushes a friend-changed event to Alice, so Bob's name can reach the already open page
 * only through that push.
 */
package com.elvozo.app.social

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ui.NativeContactsActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.until
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** SOCIAL friends list: a friend change pushed over the chat socket redraws the open contacts screen. */
@RunWith(RobolectricTestRunner::class)
class FriendChangeTest {
    /**
     * Clears the stored session and tells ChatGraph, so no token carries over into the next test.
     */
    @After fun signOutAfter() = signOut()

    @Test fun automaticFriendChangeRedrawsTheOpenFriendsList() {
        val alice = person("Alice")
        val bob = person("Bob")
        server.pointApp(app)
        // A validated network, as ChatGraph requires before it opens the socket.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        signIn(alice)
        val page = Robolectric.buildActivity(NativeContactsActivity::class.java,
            Intent(app, NativeContactsActivity::class.java)).setup().get()
        // The lambda must return a Boolean, so this waits until the repository reports the socket
        // as connected.
        until("socket") { ChatGraph.repo.connectionState.value }
        until("friends") { page.has("我的好友 · 0") }
        // The friendship exists only in server state, after the page already shows zero friends,
        // and nothing on the page has asked for it.
        val f = server.state.makeFriends(alice.id, bob.id)
        server.push(alice.id, JSONObject().put("type", "friend-changed").put("change", "automatic")
            .put("friendshipId", f.id).put("peerId", bob.id).put("peerName", "Bob"))
        until("redrawn") { page.has("Bob") }
    }
}
