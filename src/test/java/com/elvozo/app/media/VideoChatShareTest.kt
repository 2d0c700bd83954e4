/*
 * Follows a video shared by ACTION_SEND to the chat it is sent into. The test signs a user into an
 * in-process server that holds two groups, writes the video with a faked duration, resolves the
 * intent through the package manager, waits for the group picker and checks the intent that the
 * choice starts. The server is started when the test instance is built and shut down after the
 * test.
 */
package com.elvozo.app.media

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.VideoPickerChatShareActivity
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.server.ElvozoServer
import com.elvozo.server.createGroup
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A generated video shared from the system chooser into one of the user's chats. */
@RunWith(RobolectricTestRunner::class)
class VideoChatShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * pointApp directs the app's requests at this in-process server.
     */
    private val server = ElvozoServer().start().also { it.pointApp(app) }

    @After fun stop() = server.shutdown()

    @Test
    fun sharedVideoOpensTheChosenChatWithIt() {
        val me = server.state.createUser("13800000001", "secret123", "Alice")
        val bob = server.state.createUser("13800000002", "secret123", "Bob")
        server.state.createGroup("彩友群", listOf(me.id, bob.id))
        // Two groups make the picker offer a real choice, and this second one is the expected
        // target.
        val group = server.state.createGroup("开奖讨论", listOf(me.id, bob.id))
        AuthStore.save(app, server.state.createSession(me), me.id, "Alice")
        // Conversations are refreshed before the share starts, so the repository holds both
        // groups.
        runBlocking { OperatingChatSessions.get(app, 0).repo.refreshConversations() }
        val video = ShareFileProvider.writeShareFile(app, ByteArray(4096) { it.toByte() }, "视频选号.mp4")
        // Robolectric's retriever reports no metadata for a source unless a value is registered,
        // so this gives the file a duration of 8000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000")

        // Started as the chooser starts it: the app's own filter takes the video.
        val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video)
        // single() fails if no activity, or more than one, in the app accepts this intent.
        val target = app.packageManager.queryIntentActivities(send, 0).single().activityInfo
        assertEquals(VideoPickerChatShareActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(VideoPickerChatShareActivity::class.java, send.setClassName(app, target.name)).setup().get()
        // The picker does not appear at once, so the loop idles the main looper every 10 ms for up
        // to 20 seconds until a dialog exists.
        val end = System.currentTimeMillis() + 20_000
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            check(System.currentTimeMillis() < end) { "no picker" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        // Picks by label, so the test does not depend on the order in which groups are listed.
        picker.clickOnItem(picker.items.indexOf("开奖讨论"))

        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(group.id, chat.getLongExtra("conversation_id", 0))
        assertEquals(video, chat.getParcelableExtra<Uri>("video_picker_shared_uri"))
        assertEquals(me.id, chat.getLongExtra("video_picker_shared_user", 0))
        // Masking keeps only the read-grant bit, since the intent may carry other flags as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, chat.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
