/*
 * Sends files into a group through "+" → 文件 and checks how they come out. It first checks that a
 * normal picked file reaches the server with its MIME type and is listed under 群文件 with its size
 * and sender. It then feeds a provider document whose display name contains "../" parts and checks
 * that the copy lands inside the outbox directory under its bare name. Picker results are injected
 * through the activity shadow, as if a document picker had answered.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Intent
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.createGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A file sent through "+" → 文件 is listed under "+" → 群文件. */
class ChatGroupFilesTest : ChatScreenSupport() {
    @Test
    fun sentFileIsListedInGroupFiles() {
        val group = groupOfThree()
        val chat = openAsAlice(group.id)
        // The 3000 bytes show in the file list as 2.9KB, since 3000 / 1024 ≈ 2.93.
        val picked = ShareFileProvider.writeShareFile(app, ByteArray(3000) { it.toByte() }, "schedule.pdf")

        chat.plusItem("文件")
        val request = shadowOf(chat).nextStartedActivityForResult
        // Answers the picker request with the shared file's URI, as a document picker returning
        // RESULT_OK would.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil("file on the server") { serverMessages(group.id).any { it.type == "file" && it.senderId == alice.id } }
        // single() also asserts that exactly one message exists. A file named schedule.pdf must be
        // sent as application/pdf.
        assertEquals("application/pdf", serverMessages(group.id).single().metadata.getString("mime"))

        // The group-file list comes back as the dialog's items, one string per file.
        val files = shadowOf(dialogAfter { chat.plusItem("群文件") }).items.map { it.toString() }
        assertEquals(1, files.size)
        assertTrue(files[0], files[0].contains("schedule.pdf") && files[0].contains("2.9KB · Alice"))

        // A document whose provider names it with parent-directory parts is sent, copied inside the outbox.
        val odd = android.net.Uri.parse("content://picker.test/notes")
        // The fake cursor returns the same values for every column. The display name therefore
        // reads "../../notes.txt" and the size reads 3.
        shadowOf(chat.contentResolver).setCursor(odd, object : org.robolectric.fakes.BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = "../../notes.txt"
            override fun getLong(columnIndex: Int) = 3L
            override fun close() {}
        })
        shadowOf(chat.contentResolver).registerInputStreamSupplier(odd) { java.io.ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        chat.plusItem("文件")
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(odd))
        waitUntil("second file on the server") { serverMessages(group.id).count { it.type == "file" } == 2 }
        // The outbox is walked recursively. A file named plainly notes.txt must exist there, with
        // the parent-directory parts gone from its name.
        assertTrue(java.io.File(app.filesDir, "chat-file-outbox").walk().any { it.name == "notes.txt" })
    }
}
