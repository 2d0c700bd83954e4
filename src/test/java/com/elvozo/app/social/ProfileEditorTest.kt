/*
 * Drives the own-profile page of an operating identity that Alice owns. ownProfile creates the
 * identity, signs Alice in, and opens the profile with that identity as both subject and
 * OperatingIdentity extra. One test follows the links to the account page and the settings page.
 * The other renames the identity, runs the avatar pick, crop and save path, and checks that
 * Alice's account changed. Native graphics mode makes the bitmaps written and decoded here hold
 * real pixels.
 */
package com.elvozo.app.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.chat.ui.NativeAvatarCropActivity
import com.elvozo.app.chat.ui.NativeMemberProfileActivity
import com.elvozo.app.nativeapp.NativeAccountActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.top
import com.elvozo.app.social.SocialTestSupport.tree
import com.elvozo.app.social.SocialTestSupport.until
import com.elvozo.server.social
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * SOCIAL-11: the own profile (an operating identity viewing itself; the account's own id goes to
 * the account page instead) edits the nickname and sets an avatar picked, cropped by
 * NativeAvatarCropActivity and uploaded. The account endpoints carry no identity, so the account changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileEditorTest {
    @After fun signOutAfter() = signOut()

    private val alice = person("Alice")

    private fun ownProfile(): NativeMemberProfileActivity {
        // The identity and the session both live on the shared server, so the app is pointed at it
        // first.
        server.pointApp(app)
        val shop = server.state.createIdentity(alice.id, "Alice Shop")
        signIn(alice)
        val page = Robolectric.buildActivity(NativeMemberProfileActivity::class.java,
            NativeMemberProfileActivity.intent(app, shop.id).putExtra(OperatingIdentity.EXTRA, shop.id)).setup().get()
        until("own profile") { page.has("编辑资料") }
        return page
    }

    /** SOCIAL-12: the account page and the global settings open from the own profile. */
    @Test fun ownProfileOpensAccountAndSettings() {
        val page = ownProfile()
        page.click("账户权益与订单")
        assertEquals(NativeAccountActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        page.click("全局设置")
        // The settings link is checked only through its contacts_page extra, not through its
        // target class.
        assertEquals("settings", shadowOf(page).nextStartedActivity.getStringExtra("contacts_page"))
    }

    @Test fun ownProfileSavesNicknameAndCroppedAvatar() {
        val page = ownProfile()
        page.click("编辑资料")
        // The nickname field is picked by its current text, the identity's name, since the editor
        // shows more than one EditText.
        page.top().tree().filterIsInstance<EditText>().first { it.text.toString() == "Alice Shop" }.setText("Alice Chen")

        // The picker hands back an image; the profile sends it on to the crop screen.
        page.click("更换头像")
        val pick = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val picked = File(app.cacheDir, "picked.png").apply {
            // An 800 by 600 solid red PNG in the cache directory, handed back below as a file Uri.
            outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Answers the picker request; the page must then start the crop screen for a result.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val cropIntent = shadowOf(page).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(NativeAvatarCropActivity::class.java, cropIntent).setup().get()
        // Waits for 使用头像 to become enabled, which marks the image as read.
        until("image read") { crop.top().tree().any { it is Button && it.text == "使用头像" && it.isEnabled } }
        crop.click("使用头像")
        until("cropped") { crop.isFinishing }
        // Passes the crop screen's result intent back to the profile, as the system would when the
        // crop screen finishes.
        shadowOf(page).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        until("avatar chosen") { page.has("已选择新头像，保存后生效") }

        page.click("保存")
        until("saved") { ShadowToast.getTextOfLatestToast() == "资料已保存" }
        assertEquals("Alice Chen", alice.displayName)
        val avatar = BitmapFactory.decodeByteArray(server.state.social.avatars.getValue(alice.id), 0, server.state.social.avatars.getValue(alice.id).size)
        // The 800 by 600 source comes back from the server as a 512 by 512 square.
        assertEquals(512 to 512, avatar.width to avatar.height)
    }
}
