/*
 * Checks the save-to-album path for a received image. Bob opens a direct chat with Alice and posts
 * a PNG, and Alice opens the chat and picks the save entry from the image's long-press menu. The
 * toast and the last recorded content-resolver insert must show a PNG written to the shared images
 * collection.
 */
package com.elvozo.app.chat.ui

import android.graphics.Color
import android.provider.MediaStore
import com.elvozo.server.chat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A received image is saved to the shared album from its long-press menu. */
class ChatSaveToAlbumTest : ChatScreenSupport() {
    @Test
    fun receivedImageIsSavedToTheAlbum() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        bobSendsImage(cid, Color.BLUE, "bob-img")
        signIn(alice)
        val chat = open(cid)
        waitUntil("image") { chat.shown().any { it.messageType == "image" } }

        chat.menu(chat.shown().first { it.messageType == "image" }, "保存到相册")
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        // Robolectric's resolver records each insert, so the newest one is the save.
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
