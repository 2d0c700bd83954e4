/*
 * Switches alice to a second operating identity from the home screen's more menu and checks that
 * the restarted home both carries and remembers that identity. It then logs out from that identity
 * and checks that the login screen opens with the token cleared.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.login.NativeLoginActivity
import com.elvozo.server.chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** LIST-09 and LIST-07: switching the operating identity, then logging out. */
class HomeAccountTest : HomeTestBase() {
    @Test fun switchesOperatingIdentityAndLogsOut() {
        val desk = server.state.createIdentity(alice.id, "门店客服")
        val home = openHome()
        home.header("更多").performClick()
        // Item 0 of the more menu opens the identity chooser.
        shadowOf(latestDialog()).clickOnItem(0)
        dialogTitled("切换运营身份")
        // Item 1 of the chooser is the desk identity created above, as the two asserts confirm.
        shadowOf(latestDialog()).clickOnItem(1)
        val reopened = shadowOf(home).nextStartedActivity
        assertEquals(desk.id, reopened.getLongExtra(OperatingIdentity.EXTRA, 0L))
        assertEquals(desk.id, OperatingIdentity.rememberedSelection(app))

        val asDesk = Robolectric.buildActivity(ConversationListActivity::class.java, reopened).setup().get()
        until("identity name") { asDesk.header("门店客服").isShown }
        asDesk.header("更多").performClick()
        // Here item 1 of the more menu leads to a confirmation whose positive button logs out.
        shadowOf(latestDialog()).clickOnItem(1)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("login") { asDesk.isFinishing }
        assertEquals(NativeLoginActivity::class.java.name, shadowOf(asDesk).nextStartedActivity.component?.className)
        assertNull(AuthStore.token())
    }
}
