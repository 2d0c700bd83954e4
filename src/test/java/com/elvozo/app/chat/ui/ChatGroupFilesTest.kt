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
        val picked = ShareFileProvider.writeShareFile(app, ByteArray(3000) { it.toByte() }, "schedule.pdf")

        chat.plusItem("文件")
        val request = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil("file on the server") { serverMessages(group.id).any { it.type == "file" && it.senderId == alice.id } }
        assertEquals("application/pdf", serverMessages(group.id).single().metadata.getString("mime"))

        val files = shadowOf(dialogAfter { chat.plusItem("群文件") }).items.map { it.toString() }
        assertEquals(1, files.size)
        assertTrue(files[0], files[0].contains("schedule.pdf") && files[0].contains("2.9KB · Alice"))
    }
}
