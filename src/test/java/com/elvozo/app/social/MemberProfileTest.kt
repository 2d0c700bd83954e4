/*
 * Opens Bob's NativeMemberProfileActivity as Alice, once as a stranger and once as a friend, and
 * checks each action on both the page and the test server. The stranger case seeds one
 * recommendation liked by Alice. It then requests friendship, follows, and blocks through the
 * relation menu. The friend case starts a chat, then deletes the friendship through a confirm
 * dialog. Each step waits for the label the redraw shows before it reads server state.
 */
package com.elvozo.app.social

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.TextView
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.NativeMemberProfileActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.find
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.until
import com.elvozo.server.RecoRecommendation
import com.elvozo.server.reco
import com.elvozo.server.social
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** SOCIAL member profile jobs: NativeMemberProfileActivity as the contacts sheet starts it. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileTest {
    private val alice = person("Alice")
    private val bob = person("Bob")

    @Before fun pointApp() = server.pointApp(app)

    @After fun signOutAfter() = signOut()

    /**
     * Always Bob's profile; who is signed in decides which buttons appear.
     */
    private fun profile() = Robolectric.buildActivity(
        NativeMemberProfileActivity::class.java, NativeMemberProfileActivity.intent(app, bob.id)).setup().get()

    @Test fun strangerProfileRequestsFriendshipFollowsAndBlocks() {
        // Likes are those Bob's recommendations received.
        RecoRecommendation(server.state.newId("recommendation"), bob.id, JSONObject(), 0).also {
            it.likes += alice.id; server.state.reco.recommendations[it.id] = it
        }
        signIn(alice)
        val page = profile()
        until("profile") { page.has("星桥号  ${bob.elvozoId}") }
        // Reads the count from the first child of the label's parent, so the layout must keep the
        // number ahead of 获赞 in the same group.
        assertEquals("1", ((page.find("获赞")!!.parent as ViewGroup).getChildAt(0) as TextView).text.toString())
        page.click("加好友")
        until("requested") { page.has("申请中") }
        assertEquals("pending", server.state.friendship(alice.id, bob.id)?.status)
        page.click("关注")
        until("following") { page.has("已关注") }
        assertTrue((alice.id to bob.id) in server.state.social.follows)
        page.click("关系管理")
        page.click("加入黑名单")
        until("blocked") { page.has("解除拉黑") }
        // Blocking ends the follow.
        assertTrue(page.has("关注"))
        // Only Alice's blocks are compared, so exactly one pair, Alice to Bob, must remain.
        assertEquals(setOf(alice.id to bob.id), server.state.social.blocks.filter { it.first == alice.id }.toSet())
    }

    @Test fun friendProfileOpensTheChatAndDeletesTheFriend() {
        server.state.makeFriends(alice.id, bob.id)
        signIn(alice)
        val page = profile()
        until("profile") { page.has("已是好友") }
        page.click("发消息")
        // peek leaves the intent queued, so the next line can still take it and check its class.
        until("chat") { shadowOf(page).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        page.click("关系管理")
        page.click("删除好友")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("deleted") { page.has("加好友") }
        // null means the server dropped the friendship record entirely, not just its status.
        assertEquals(null, server.state.friendship(alice.id, bob.id))
    }
}
