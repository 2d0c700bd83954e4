/*
 * Checks the system share path for a video. A 4096-byte file is written through the app's share
 * provider, its duration is registered, and a send intent starts the share activity. Alice picks
 * the group from the chooser dialog, and the chat the share activity starts next is built. The
 * server must then receive one video from Alice whose attachment holds all the bytes, and the
 * screen must show it by its server id.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.VideoPickerChatShareActivity
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A video shared from the system chooser lands in the conversation picked for it. */
class ChatSharedVideoTest : ChatScreenSupport() {
    @Test
    fun sharedVideoIsSentToTheChosenChat() {
        val group = server.state.createGroup("开奖讨论", listOf(alice.id, bob.id))
        signIn(alice)
        kotlinx.coroutines.runBlocking { com.elvozo.app.chat.ChatGraph.repo.refreshConversations() }
        // Each byte is its index wrapped to a byte, giving a fixed length of 4096 to compare with
        // the stored attachment.
        val bytes = ByteArray(4096) { it.toByte() }
        val video = ShareFileProvider.writeShareFile(app, bytes, "视频选号.mp4")
        // The duration is registered with the shadow retriever for this file's exact data source,
        // so reading the file's metadata yields 8000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000")
        val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video)
            .setClassName(app, VideoPickerChatShareActivity::class.java.name)
        val share = Robolectric.buildActivity(VideoPickerChatShareActivity::class.java, send).setup().get()
        waitUntil("chat picker") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        picker.clickOnItem(picker.items.indexOf("开奖讨论"))

        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(share).nextStartedActivity).setup().get()
        waitUntil("video on the server") { serverMessages(group.id).any { it.type == "video" && it.senderId == alice.id } }
        val sent = serverMessages(group.id).single { it.type == "video" }
        assertEquals(bytes.size, synchronized(server.state) { server.state.chat.attachments[sent.attachmentId]!!.second.size })
        waitUntil("shown as sent") { chat.shown().any { it.serverId == sent.id } }
    }
}
