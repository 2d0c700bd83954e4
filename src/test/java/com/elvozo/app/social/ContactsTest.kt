/*
 * The tests build NativeContactsActivity from an intent, the way Android starts it, and sign in as
 * Alice or Bob from the shared support helpers. Before each test the app is pointed at the server
 * replacement, and after each one the user is signed out. A test drives the page by clicking
 * labels and filling fields found by hint. It waits with until for the page text and the server
 * state: friendships, friend profiles, chat messages and the user's own fields. Some tests switch
 * user mid-way and build a second page for the other person against the same server state.
 */
package com.elvozo.app.social

import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.NativeContactsActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.top
import com.elvozo.app.social.SocialTestSupport.tree
import com.elvozo.app.social.SocialTestSupport.until
import com.elvozo.server.chat
import com.elvozo.server.social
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
import org.robolectric.shadows.ShadowToast

/** SOCIAL contacts jobs: NativeContactsActivity as Android starts it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * Two fresh people per test instance, so every test starts with new users.
     */
    private val alice = person("Alice")
    private val bob = person("Bob")

    @Before fun pointApp() = server.pointApp(app)

    @After fun signOutAfter() = signOut()

    /**
     * The default intent opens the contacts list; settingsIntent and accountIntent start other
     * pages of the same activity.
     */
    private fun contacts(intent: Intent = Intent(app, NativeContactsActivity::class.java)) =
        Robolectric.buildActivity(NativeContactsActivity::class.java, intent).setup().get()

    /**
     * Takes the first EditText whose hint matches in the top view. It does not wait and throws if
     * none exists, so callers wait for the page first.
     */
    private fun NativeContactsActivity.field(hint: String) =
        top().tree().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    @Test fun searchRequestAndAcceptMakeFriends() {
        signIn(bob)
        val mine = contacts()
        // The broadcast entry showing is taken as the sign that the friends list has loaded.
        until("friends") { mine.has("群发消息") }
        mine.click("添加好友")
        mine.field("星桥号 / 手机号").setText(alice.elvozoId)
        mine.click("搜索好友")
        until("search") { mine.has("申请好友") }
        mine.click("申请好友")
        // The request only counts once the server holds the pair's friendship as pending.
        until("request") { server.state.friendship(alice.id, bob.id)?.status == "pending" }

        signIn(alice)
        val hers = contacts()
        // Alice's incoming request shows as a count of 1 before she opens the new-friends page.
        until("badge") { hers.has("1") }
        hers.click("新的朋友")
        hers.click("接受")
        until("accepted") { server.state.friendship(alice.id, bob.id)?.status == "accepted" }
        until("requests cleared") { hers.has("暂无新的好友申请") }
        // Back returns from the new-friends page to the list; the assert does not wait, so Bob
        // must already be listed by then.
        hers.onBackPressed()
        assertTrue(hers.has("Bob"))
    }

    @Test fun friendSheetSavesRemarkCategoryMuteAndOpensTheChat() {
        server.state.makeFriends(alice.id, bob.id)
        signIn(alice)
        val page = contacts()
        until("friends") { page.has("Bob") }
        page.click("Bob")
        page.click("备注与分类")
        page.field("备注").setText("老鲍")
        page.field("分类").setText("同事")
        // The sheet's only checkbox is the mute switch; the saved profile must read muted true.
        page.top().tree().filterIsInstance<CheckBox>().single().isChecked = true
        page.click("保存")
        // The placeholder 备注名 must vanish and the remark appear, showing the list was redrawn with
        // the saved profile.
        until("saved and redrawn") { !page.has("备注名") && page.has("老鲍") }
        // Friend profiles are keyed by the (owner, friend) pair, here Alice's view of Bob.
        val saved = server.state.social.friendProfiles[alice.id to bob.id]!!
        assertEquals(listOf("老鲍", "同事", "true"), listOf(saved.remark, saved.category, saved.muted.toString()))

        page.click("老鲍")
        page.click("发消息")
        until("chat") { shadowOf(page).peekNextStartedActivity() != null }
        // single() requires exactly one direct conversation whose members are just Alice and Bob.
        val cid = server.state.chat.conversations.values.single { it.type == "direct" && it.members == setOf(alice.id, bob.id) }.id
        val next = shadowOf(page).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component?.className)
        assertEquals(cid, next.getLongExtra("conversation_id", 0))
    }

    @Test fun broadcastSendsToEachSelectedFriendAndReportsFailures() {
        val carol = person("Carol")
        server.state.makeFriends(alice.id, bob.id)
        server.state.makeFriends(alice.id, carol.id)
        signIn(alice)
        val page = contacts()
        until("friends") { page.has("Carol") }
        page.click("群发消息")
        page.click("Bob")
        page.click("Carol")
        // Carol stops being a friend before the send: her message fails and is reported.
        server.state.friendships.removeIf { it.userHighId == carol.id || it.userLowId == carol.id }
        // The next-step label counts the selection: two friends.
        page.click("下一步（2）")
        page.field("写下你想分享的内容…").setText("周末聚餐")
        page.click("预览并确认")
        page.click("确认发送")
        until("result") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val result = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("成功 1 人，失败 1 人\n对方不是你的好友", result.message.toString())
        // Each message with the broadcast text maps to the other member of its conversation; only
        // Bob may appear.
        assertEquals(listOf(bob.id), server.state.chat.messages.filter { it.content == "周末聚餐" }.map { conv -> server.state.chat.conversations[conv.conversationId]!!.members.single { it != alice.id } })
    }

    @Test fun settingsPageSavesReminderPreferences() {
        signIn(alice)
        val page = contacts(NativeContactsActivity.settingsIntent(app))
        until("settings") { page.has("保存提醒设置") }
        page.top().tree().filterIsInstance<CheckBox>().single().isChecked = true
        page.top().tree().filterIsInstance<Spinner>().single().setSelection(2)
        page.click("保存提醒设置")
        // The page writes to the server's user object, so the test polls its preferences directly.
        until("saved") { alice.preferences.optJSONObject("notifications") != null }
        val saved = alice.preferences.getJSONObject("notifications")
        assertEquals(true, saved.getBoolean("chatMuted"))
        assertEquals("bell", saved.getString("chatSound"))
    }

    @Test fun accountPageChangesElvozoIdAndPhoneWithAnSmsCode() {
        signIn(alice)
        val page = contacts(NativeContactsActivity.accountIntent(app))
        until("account") { page.has("修改星桥号") }
        assertEquals(alice.elvozoId, page.field("星桥号").text.toString())
        page.field("星桥号").setText("alice_2026")
        page.field("修改星桥号时输入密码").setText("wrong-pass")
        page.click("修改星桥号")
        until("refused") { ShadowToast.getTextOfLatestToast() == "当前密码错误" }
        // A wrong password leaves the id at its default form, "ez" followed by the user id.
        assertEquals("ez${alice.id}", alice.elvozoId)
        // The test waits for the page to show the button again before typing into the fields
        // again.
        until("redrawn") { page.has("修改星桥号") }
        page.field("星桥号").setText("alice_2026")
        page.field("修改星桥号时输入密码").setText("secret123")
        page.click("修改星桥号")
        until("renamed") { ShadowToast.getTextOfLatestToast() == "彩枢汇号已更新" }
        assertEquals("alice_2026", alice.elvozoId)

        until("redrawn") { page.has("获取验证码") }
        page.field("新手机号").setText("13900000009")
        page.click("获取验证码")
        // The test types no code itself: it waits until the code field holds six characters, then
        // completes the change with the password.
        until("code") { page.field("短信验证码").text.length == 6 }
        page.field("当前密码").setText("secret123")
        page.click("修改手机号")
        until("phone") { alice.phone == "13900000009" }
    }
}
