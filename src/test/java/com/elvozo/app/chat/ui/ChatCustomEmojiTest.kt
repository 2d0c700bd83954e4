/*
 * Goes from album to emoji panel. Alice sends an image picked through "相册", adds it to her emoji
 * with the message menu, and waits for it in the server's cloud library. She then sends it again
 * from the emoji panel's "我的" category. The picker result is a share-provider Uri for a small blue
 * PNG.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.elvozo.app.ShareFileProvider
import com.elvozo.server.chat
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** An image message added to my emoji goes to the cloud library and is sent again from the emoji panel. */
class ChatCustomEmojiTest : ChatScreenSupport() {
    @Test
    fun imageAddedToMyEmojiIsSentFromThePanel() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        signIn(alice)
        val chat = open(cid)
        // The "+" panel is used only after the conversation has loaded.
        waitUntil("conversation") { chat.conversation != null }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("album item") { chat.findView<TextView> { it.text == "相册" && it.isShown } != null }
        (chat.view<TextView> { it.text == "相册" && it.isShown }.parent as View).performClick()
        // The album's request is answered with a Uri from ShareFileProvider, as a picker would
        // return one.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(ShareFileProvider.writeShareFile(app, png, "blue.png")))
        waitUntil("image sent") { chat.shown().any { it.messageType == "image" && it.serverId != null } }

        chat.menu(chat.shown().first { it.messageType == "image" }, "添加到表情")
        // The library is read under the server lock, keyed by Alice's id and ":0". A missing
        // library counts as 0.
        val library = { synchronized(server.state) { server.state.chat.emojiLibraries["${alice.id}:0"]?.items?.size ?: 0 } }
        waitUntil("in the cloud library") { library() == 1 }

        chat.view<View> { it.contentDescription == "表情" }.performClick()
        waitUntil("image tab") { chat.findView<TextView> { it.text == "图片" && it.isShown } != null }
        chat.view<TextView> { it.text == "图片" && it.isShown }.performClick()
        waitUntil("my category") { chat.findView<View> { it.contentDescription == "自定义表情分类 我的" && it.isShown } != null }
        chat.view<View> { it.contentDescription == "自定义表情分类 我的" && it.isShown }.performClick()
        waitUntil("my emoji") { chat.findView<View> { it.contentDescription?.startsWith("发送自定义表情") == true && it.isShown } != null }
        chat.view<View> { it.contentDescription?.startsWith("发送自定义表情") == true && it.isShown }.performClick()
        // Two images are expected: the album image and the one sent from the panel.
        waitUntil("emoji sent") { serverMessages(cid).count { it.type == "image" } == 2 }
        // Still 1 item shows that sending from the panel did not add a second copy to the library.
        assertEquals(1, library())
    }
}
