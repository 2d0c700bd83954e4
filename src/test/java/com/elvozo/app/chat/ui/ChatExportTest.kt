/*
 * Replaces the media provider with an in-memory Downloads provider so the export can be read back.
 * Bob posts one message, Alice opens the chat and picks "导出记录" from "+", and the test waits for
 * the saved toast. The file then must contain Bob's line.
 */
package com.elvozo.app.chat.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File

/** "+" → 导出记录: the server exports the chat's history and the file lands in Downloads. */
class ChatExportTest : ChatScreenSupport() {
    /** Test helper: the media provider's Downloads collection, keeping each inserted row's bytes in a file. */
    class Downloads : ContentProvider() {
        override fun onCreate() = true
        private fun file(uri: Uri) = File(context!!.cacheDir, "downloads-${uri.lastPathSegment}")
        /**
         * Every insert takes the next row number from the shared counter and remembers its file in
         * saved, so the test reads the last inserted row.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, ++rows).also { saved = file(it) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri).apply { createNewFile() }, ParcelFileDescriptor.parseMode(mode))
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.SIZE)).apply { addRow(arrayOf<Any>(file(u).length())) }
        override fun getType(uri: Uri) = "text/plain"
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * rows and saved are companion state, shared by all instances and kept between tests in
         * the same JVM.
         */
        companion object { var rows = 0L; var saved: File? = null }
    }

    @Test
    fun historyIsExportedToDownloads() {
        // The provider is registered under MediaStore.AUTHORITY so resolver calls for the media
        // store reach this class.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        bobApi("POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", "明天见").put("message_type", "text").put("client_msg_id", "bob-e1"))
        signIn(alice)
        val chat = open(cid)
        waitUntil("conversation") { chat.conversation != null }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("export item") { chat.findView<TextView> { it.text == "导出记录" && it.isShown } != null }
        (chat.view<TextView> { it.text == "导出记录" && it.isShown }.parent as View).performClick()

        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "已保存到下载目录" }
        val text = Downloads.saved!!.readText()
        // Each exported line is expected as the sender's name, a full-width colon and the content.
        assertTrue(text, text.contains("Bob：明天见"))
    }
}
