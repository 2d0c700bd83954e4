package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.elvozo.server.ChatMessage
import com.elvozo.server.chat
import com.elvozo.server.post
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** A received image is saved to the shared album from its long-press menu. */
class ChatSaveToAlbumTest : ChatScreenSupport() {
    @Test
    fun receivedImageIsSavedToTheAlbum() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        synchronized(server.state) {
            val attachment = server.state.newId("attachment")
            server.state.chat.attachments[attachment] = Triple("image/png", png, null)
            val m = ChatMessage(server.state.newId("message"), cid, bob.id, "image", "", "bob-img", null, server.state.now())
            m.attachmentId = attachment
            m.metadata.put("mime", "image/png").put("size", png.size).put("width", 40).put("height", 30)
            server.post(server.state.chat.conversations.getValue(cid), m)
        }
        signIn(alice)
        val chat = open(cid)
        waitUntil("image") { chat.shown().any { it.messageType == "image" } }

        chat.menu(chat.shown().first { it.messageType == "image" }, "保存到相册")
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
