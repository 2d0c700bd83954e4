/*
 * Picks an image through "+" → 相册 and checks that the image reaches the server and is shown as
 * sent. A 64×48 red PNG is written as a shared file and returned as the album result. The test
 * then opens the sent image's preview and uses its neutral button to start the QR reader. It
 * checks that the reader receives this message's server id.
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
import android.app.AlertDialog
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/** An image picked from the album through the "+" panel arrives in the conversation. */
class ChatImageSendTest : ChatScreenSupport() {
    @Test
    fun pickedImageIsSent() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        signIn(alice)
        val chat = open(cid)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = ShareFileProvider.writeShareFile(app, png, "photo.png")

        // The panel is opened only after the conversation has loaded.
        waitUntil("plus items") { chat.conversation != null }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("album item") { chat.findView<TextView> { it.text == "相册" && it.isShown } != null }
        (chat.view<TextView> { it.text == "相册" && it.isShown }.parent as View).performClick()
        // The album item starts an activity for result. Its request is answered with the picked
        // file's URI.
        val request = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil("image on the server") { serverMessages(cid).any { it.type == "image" && it.senderId == alice.id } }
        // A non-null serverId shows that the local bubble has been matched to the message stored
        // on the server.
        waitUntil("shown as sent") { chat.shown().any { it.messageType == "image" && it.serverId != null } }

        // Its preview offers the QR reader for this message.
        val sent = chat.shown().first { it.messageType == "image" }
        chat.onImageClick(sent)
        waitUntil("preview") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        var qr: Intent? = null
        waitUntil("QR reader") {
            // generateSequence drains started activities until one is NativeChatQrActivity, and
            // stops at null when none are left. The wait repeats this until the reader appears.
            qr = generateSequence { shadowOf(chat).nextStartedActivity }.firstOrNull { it.component?.className == NativeChatQrActivity::class.java.name }
            qr != null
        }
        // The extra defaults to 0 when absent, so a missing id fails the comparison.
        assertEquals(sent.serverId, qr!!.getLongExtra("qr_message_id", 0))
    }
}
