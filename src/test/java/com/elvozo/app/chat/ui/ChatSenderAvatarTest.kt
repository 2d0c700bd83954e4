/*
 * Checks that a group chat takes Alice's bubble colours and Bob's avatar from the server, and
 * picks up later colour changes. The server state is seeded with a magenta PNG avatar and avatar
 * URL for Bob, and with Alice's appearance for the group; Bob then posts and Alice opens the chat.
 * The colours are then changed on the server, and the main looper's clock is moved past the
 * refresh interval so the screen fetches them again.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.createGroup
import com.elvozo.server.social
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A group chat shows its senders' avatars and my bubble colours, and picks up changes every 30 seconds. */
class ChatSenderAvatarTest : ChatScreenSupport() {
    @Test
    fun senderAvatarsAndBubbleColoursFollowTheServer() {
        val carol = server.state.createUser("13800000003", "secret123", "Carol")
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id, carol.id))
        synchronized(server.state) {
            server.state.social.avatars[bob.id] = ByteArrayOutputStream().also {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            bob.avatarUrl = "/api/business/users/${bob.id}/avatar?v=1"
            group.appearance[alice.id] = JSONObject().put("mine", "#95EC69").put("incoming", "#FFFFFF")
        }
        bobApi("POST", "/api/business/conversations/${group.id}/messages", JSONObject().put("content", "大家好").put("client_msg_id", "bob-hi"))
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(group.id)
        waitUntil("my bubble colours") { chat.adapter.bubbleColors == NativeBubbleColors("#95EC69", "#FFFFFF") }

        synchronized(server.state) { group.appearance[alice.id] = JSONObject().put("mine", "#123456").put("incoming", "#FFF8E1") }
        // Idling the main looper for 31 seconds runs the delayed work due within that span, which
        // covers one 30-second refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitUntil("changed colours") { chat.adapter.bubbleColors == NativeBubbleColors("#123456", "#FFF8E1") }
        // Bob's avatar counts as shown when a TextView whose description starts with his name and
        // the avatar label has a bitmap background.
        waitUntil("Bob's avatar") { chat.findView<TextView> { it.contentDescription?.startsWith("Bob的头像") == true && it.background is BitmapDrawable } != null }
    }
}
