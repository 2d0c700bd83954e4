/*
 * Exercises NativeGroupDetailActivity on a three-member group, opened either from the group chat's
 * header or from its own intent. Each test signs in as one member, works the code-built views and
 * dialogs, then polls both the page and server state. The owner renames the group, edits the
 * announcement, join approval and anti-flood limits, and promotes or removes members. Bob, a plain
 * member, invites a friend, confirms the announcement and leaves.
 */
package com.elvozo.app.social

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.NativeGroupDetailActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.find
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.top
import com.elvozo.app.social.SocialTestSupport.tree
import com.elvozo.app.social.SocialTestSupport.until
import com.elvozo.server.createGroup
import com.elvozo.server.group
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** SOCIAL group detail jobs: NativeGroupDetailActivity, from the group chat's header or started as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class GroupDetailTest {
    /**
     * JUnit builds a new instance per test, so each test gets fresh accounts with new phone
     * numbers and its own group.
     */
    private val alice = person("Alice")
    private val bob = person("Bob")
    private val carol = person("Carol")
    // The first member owns the group.
    private val conv = server.state.createGroup("彩友群", listOf(alice.id, bob.id, carol.id))
    /**
     * A getter, not a stored value, so every read fetches the group record from server state after
     * the page has acted.
     */
    private val group get() = server.state.group(conv.id)

    @Before fun pointApp() = server.pointApp(app)

    @After fun signOutAfter() = signOut()

    /**
     * Carol's name appearing marks the member list as loaded; open returns only after that.
     */
    private fun open() = Robolectric.buildActivity(
        NativeGroupDetailActivity::class.java, NativeGroupDetailActivity.intent(app, conv.id)).setup().get()
        .also { page -> until("detail") { page.has("Carol") } }

    /**
     * Searches only the top window, so a field in a showing dialog wins over one behind it; first
     * throws if no hint matches.
     */
    private fun NativeGroupDetailActivity.field(hint: String) =
        top().tree().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    private fun latestDialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)

    @Test fun ownerOpensTheDetailFromTheGroupChatAndRenamesTheGroup() {
        signIn(alice)
        runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, conv.id)).setup().get()
        until("header") { chat.find("群详情")?.isShown == true }
        chat.click("群详情")
        // Builds the detail page from the intent the header click actually started, not from
        // NativeGroupDetailActivity.intent.
        val page = Robolectric.buildActivity(NativeGroupDetailActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        until("detail") { page.has("Carol") }
        page.field("群名称").setText("周末彩友")
        page.click("保存群名称")
        until("renamed") { conv.title == "周末彩友" }
    }

    @Test fun ownerSeesMembersAndChangesAnnouncementAndSettings() {
        signIn(alice)
        val page = open()
        assertTrue(page.has("Alice  群主"))
        page.field("填写群公告").setText("周六晚八点开奖直播")
        // single throws unless exactly one CheckBox is shown; checking it before publishing is
        // what makes announcementConfirmRequired true below.
        val confirm = page.top().tree().filterIsInstance<CheckBox>().single()
        confirm.isChecked = true
        page.click("发布公告")
        // The page rebuilds its views after saving, so the old checkbox leaving the window marks
        // the redraw.
        until("redrawn") { !confirm.isAttachedToWindow }
        assertEquals("周六晚八点开奖直播", conv.announcement)
        assertTrue(group.announcementConfirmRequired)
        val approval = page.top().tree().filterIsInstance<Switch>().single { it.text == "入群需要审批" }
        // Toggling the switch alone sends the change; no save button is clicked.
        approval.isChecked = false
        until("redrawn") { !approval.isAttachedToWindow }
        assertFalse(group.joinApprovalRequired)
        page.field("时间窗口（秒）").setText("30")
        page.field("最多消息条数").setText("5")
        page.click("保存防刷屏")
        until("anti-flood") { page.has("防刷屏：30 秒内最多 5 条") }
        // Both limits are set together: a window without a count is refused.
        page.field("最多消息条数").setText("")
        page.click("保存防刷屏")
        until("refused") { ShadowToast.getTextOfLatestToast() == "防刷屏设置无效" }
        // The refused save left the stored limits at 30 and 5.
        assertEquals(listOf(30, 5), listOf(group.antiFloodWindowSeconds, group.antiFloodMaxMessages))
    }

    @Test fun ownerMakesAnAdminAndRemovesAMember() {
        signIn(alice)
        val page = open()
        page.click("Bob")
        // Item 0 of the member's action dialog makes an admin; item 2, used for Carol, removes.
        latestDialog().clickOnItem(0)
        until("admin") { page.has("Bob  管理员") }
        assertEquals(setOf(bob.id), group.admins)
        page.click("Carol")
        latestDialog().clickOnItem(2)
        until("removed") { !page.has("Carol") }
        assertFalse(carol.id in conv.members)
    }

    @Test fun memberInvitesAFriendThroughApproval() {
        val dave = person("Dave")
        server.state.makeFriends(bob.id, dave.id)
        signIn(bob)
        val page = open()
        page.click("邀请好友")
        // Dave is Bob's only friend, so item 0 of the picker is Dave.
        until("friends") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        latestDialog().clickOnItem(0)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Bob is not the owner, so the invite only files a join request, and the next line checks
        // that Dave did not become a member.
        until("requested") { dave.id in group.joinRequests }
        assertFalse(dave.id in conv.members)
    }

    @Test fun memberConfirmsTheAnnouncementAndLeaves() {
        // Set on server state before the page opens, so it loads with a confirmation pending for
        // Bob.
        conv.announcement = "群规：禁止广告"
        group.announcementConfirmRequired = true
        signIn(bob)
        val page = open()
        page.click("确认公告")
        until("confirmed") { bob.id in group.announcementConfirmed }
        until("redrawn") { page.has("退出群聊") }
        page.click("退出群聊")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("left") { page.isFinishing }
        assertFalse(bob.id in conv.members)
    }
}
