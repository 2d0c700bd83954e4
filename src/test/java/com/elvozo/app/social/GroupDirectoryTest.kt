/*
 * Covers looking up a group by its number in NativeGroupDirectoryActivity, once as an outsider and
 * once as a member. The group's only member is Alice, and its number is derived from the
 * conversation id. lookUp opens the page, types that number and presses 查找. Each test then waits
 * for the button that fits the viewer: a join request for Bob, entry to the chat for Alice.
 */
package com.elvozo.app.social

import android.widget.EditText
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.NativeGroupDirectoryActivity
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
import com.elvozo.server.createGroup
import com.elvozo.server.group
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SOCIAL group directory: look a group up by its number and ask to join (NativeGroupDirectoryActivity). */
@RunWith(RobolectricTestRunner::class)
class GroupDirectoryTest {
    private val alice = person("Alice")
    private val bob = person("Bob")
    private val conv = server.state.createGroup("双色球研究会", listOf(alice.id))
    /**
     * For conversation id 7 this gives "20007", written onto the server's group record so the
     * lookup can match it.
     */
    private val number = (20000 + conv.id).toString().also { server.state.group(conv.id).groupNumber = it }

    @Before fun pointApp() = server.pointApp(app)

    @After fun signOutAfter() = signOut()

    private fun lookUp(number: String): NativeGroupDirectoryActivity {
        val page = Robolectric.buildActivity(NativeGroupDirectoryActivity::class.java,
            NativeGroupDirectoryActivity.intent(app)).setup().resume().get()
        // single throws unless the page shows exactly one EditText.
        page.top().tree().filterIsInstance<EditText>().single().setText(number)
        page.click("查找")
        return page
    }

    @Test fun outsiderAppliesAndTheRequestWaitsForReview() {
        signIn(bob)
        val page = lookUp(number)
        until("found") { page.has("申请入群") }
        assertEquals(true, page.has("双色球研究会"))
        page.click("申请入群")
        until("pending") { page.has("刷新审核状态") }
        // The request is keyed by Bob's id, and he is the only applicant.
        assertEquals(setOf(bob.id), server.state.group(conv.id).joinRequests.keys)
    }

    @Test fun memberEntersTheChat() {
        signIn(alice)
        val page = lookUp(number)
        until("found") { page.has("进入群聊") }
        page.click("进入群聊")
        // nextStartedActivity takes the queued intent the click started; a missing conversation_id
        // extra reads as 0 and fails the comparison.
        val next = shadowOf(page).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component?.className)
        assertEquals(conv.id, next.getLongExtra("conversation_id", 0))
    }
}
