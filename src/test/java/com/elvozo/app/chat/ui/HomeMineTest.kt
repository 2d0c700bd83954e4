package com.elvozo.app.chat.ui

import android.widget.EditText
import android.widget.TextView
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.has
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The home screen's "mine" page: the account name with its identity badges, the contacts with no request waiting, and
 * my profile, which the account edits.
 */
class HomeMineTest : HomeTestBase() {
    @Test fun minePageShowsTheBadgesOpensTheContactsAndMyProfileEditsTheAccount() {
        alice.role = "owner"
        server.state.makeFriends(alice.id, bob.id)
        val home = openHome()
        home.header("我的").performClick()
        until("badge") { home.window.decorView.all().any { it is TextView && it.isShown && it.text == "店主" } }
        home.header("通讯录").performClick()
        val contacts = Robolectric.buildActivity(NativeContactsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        until("friend") { contacts.has("Bob") }
        home.header("我的资料").performClick()
        // The account's own profile is its account page.
        val own = Robolectric.buildActivity(NativeMemberProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val account = Robolectric.buildActivity(NativeContactsActivity::class.java, shadowOf(own).nextStartedActivity).setup().get()
        until("account") { account.has("修改星桥号") }
        val fields = account.window.decorView.all().filterIsInstance<EditText>().associateBy { it.hint.toString() }
        fields.getValue("星桥号").setText("alice_2026")
        fields.getValue("修改星桥号时输入密码").setText("secret123")
        account.click("修改星桥号")
        until("saved") { alice.elvozoId == "alice_2026" }
    }
}
