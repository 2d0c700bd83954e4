/*
 * Checks that a received video shows the cover uploaded with it. The server state gets a video
 * message from Bob whose attachment pairs 2048 zero bytes with a 64×36 green JPEG cover. Alice's
 * chat must then show a visible cover image view holding a drawable.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.elvozo.app.R
import com.elvozo.server.ChatMessage
import com.elvozo.server.chat
import com.elvozo.server.post
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Test

/** A received video shows the cover its sender uploaded. */
class ChatVideoCoverTest : ChatScreenSupport() {
    @Test
    fun videoTileShowsItsCover() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        val cover = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        synchronized(server.state) {
            val m = ChatMessage(server.state.newId("message"), cid, bob.id, "video", "", "bob-video", null, server.state.now())
            // The attachment triple holds the mime type, the video bytes and, in its third slot,
            // the cover.
            m.attachmentId = server.state.newId("attachment").also { server.state.chat.attachments[it] = Triple("video/mp4", ByteArray(2048), cover) }
            m.metadata.put("mime", "video/mp4").put("size", 2048).put("duration_seconds", 8)
            server.post(server.state.chat.conversations.getValue(cid), m)
        }
        signIn(alice)
        val chat = open(cid)
        waitUntil("cover shown") { chat.findView<ImageView> { it.id == R.id.chat_video_cover && it.isShown && it.drawable != null } != null }
    }
}
