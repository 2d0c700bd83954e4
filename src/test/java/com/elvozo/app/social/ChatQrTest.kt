package com.elvozo.app.social

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import java.time.Duration
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.NativeChatQrActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.find
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.until
import com.elvozo.server.ChatConversation
import com.elvozo.server.ChatMessage
import com.elvozo.server.User
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** SOCIAL QR in a chat image: NativeChatQrActivity hands a WeChat payment code to WeChat and opens a friend's code. */
@RunWith(RobolectricTestRunner::class)
class ChatQrTest {
    @After fun signOutAfter() = signOut()

    /** Waits with the clock running: the page's source checks wait on it for a quiet gap. */
    private fun ticking(what: String, done: () -> Boolean) =
        until(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    private fun qrPng(text: String): ByteArray {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** [sender] posts an image of a QR code of [text] into [cid], and [viewer] signs in once the app has synced it. */
    private fun qrImage(cid: Long, sender: User, viewer: User, text: String): NativeChatQrActivity {
        val message = synchronized(server.state) {
            val attachment = server.state.newId("attachment")
            server.state.chat.attachments[attachment] = Triple("image/png", qrPng(text), null)
            ChatMessage(server.state.newId("message"), cid, sender.id, "image", "", "qr-${attachment}", null, server.state.now())
                .also { it.attachmentId = attachment; server.state.chat.messages += it }
        }
        signIn(viewer)
        // The image is already in the chat the user opens it from: its sync is over.
        until("synced") { runBlocking { ChatGraph.repo.msgDao.byServerId(message.id) } != null }
        return Robolectric.buildActivity(NativeChatQrActivity::class.java, NativeChatQrActivity.intent(app, cid, message.id, 1)).setup().get()
    }

    /**
     * Chooses the code [label] and opens it until the page starts a screen. A late sync of the chat makes the page
     * check its source again and drop the choice, so the steps (choose, open, card action, confirm) repeat.
     */
    private fun NativeChatQrActivity.openCode(label: String): Intent {
        ticking("inspected") { has("已识别，请选择并打开目标。") }
        ticking("handed off") {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } as AlertDialog?
            when {
                dialog != null -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                has("打开已有会话") -> click("打开已有会话")
                has("打开目标") -> click("打开目标")
                else -> find(label)?.performClick()
            }
            shadowOf(this).peekNextStartedActivity() != null
        }
        return shadowOf(this).nextStartedActivity
    }

    @Test fun weChatCodeInAChatImageIsHandedToWeChat() {
        val alice = person("Alice")
        val bob = person("Bob")
        server.pointApp(app)
        val url = "wxp://f2f0HxYz12345678"
        val conv = server.state.createGroup("彩友群", listOf(bob.id, alice.id))
        val weChat = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage("com.tencent.mm")
        shadowOf(app.packageManager).addResolveInfoForIntent(weChat,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "WebViewUI" } })
        val started = qrImage(conv.id, bob, alice, url).openCode("微信支付")
        assertEquals(listOf("com.tencent.mm", url), listOf(started.`package`, started.dataString))
    }

    /** The invite link's QR (NativeInviteFriendsActivity) of a friend is that friend's card, which opens the chat with them. */
    @Test fun friendsInviteCodeInAChatImageOpensTheChatWithThatFriend() {
        val alice = person("Alice")
        val bob = person("Bob").also { it.elvozoId = "52013" }
        server.pointApp(app)
        server.state.makeFriends(alice.id, bob.id)
        val direct = ChatConversation(server.state.newId("conversation"), "direct", "", server.state.now())
            .also { it.members += listOf(alice.id, bob.id); server.state.chat.conversations[it.id] = it }
        val invite = "${server.origin}/business.html?referralToken=${server.state.createReferralLink(bob.id).token}"
        val started = qrImage(direct.id, bob, alice, invite).openCode("用户：Bob")
        assertEquals(ChatActivity::class.java.name, started.component?.className)
        assertEquals(direct.id, started.getLongExtra("conversation_id", 0))
    }
}
