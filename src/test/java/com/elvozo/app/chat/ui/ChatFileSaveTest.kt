/*
 * Checks that tapping a received file bubble writes the file's bytes into Downloads. The message
 * is built directly in server state instead of through the API, so its attachment, MIME type, size
 * and original name are exact. The Downloads provider from ChatExportTest captures what the screen
 * writes so it can be compared byte for byte.
 */
package com.elvozo.app.chat.ui

import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.server.ChatMessage
import com.elvozo.server.chat
import com.elvozo.server.post
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** A received file is saved to Downloads from its bubble. */
class ChatFileSaveTest : ChatScreenSupport() {
    @Test
    fun receivedFileIsSavedToDownloads() {
        // Registers that provider under the MediaStore authority, so the screen's save goes into
        // ChatExportTest.Downloads.
        Robolectric.setupContentProvider(ChatExportTest.Downloads::class.java, MediaStore.AUTHORITY)
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        // The file content is compared again after saving.
        val bytes = "03 11 19 24 28 33 + 07".toByteArray()
        // Server state is changed under its own lock. The attachment is stored as MIME type, bytes
        // and null.
        synchronized(server.state) {
            val m = ChatMessage(server.state.newId("message"), cid, bob.id, "file", "", "bob-file", null, server.state.now())
            m.attachmentId = server.state.newId("attachment").also { server.state.chat.attachments[it] = Triple("text/plain", bytes, null) }
            m.metadata.put("mime", "text/plain").put("size", bytes.size).put("originalName", "号码.txt")
            server.post(server.state.chat.conversations.getValue(cid), m)
        }
        signIn(alice)
        val chat = open(cid)
        waitUntil("file bubble") { chat.findView<TextView> { it.text == "号码.txt" && it.isShown } != null }

        chat.view<View> { it.id == R.id.chat_file_box && it.isShown }.performClick()
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "已保存到下载目录" }
        // The saved file must hold exactly the bytes that were attached.
        assertEquals(String(bytes), ChatExportTest.Downloads.saved!!.readText())
    }
}
