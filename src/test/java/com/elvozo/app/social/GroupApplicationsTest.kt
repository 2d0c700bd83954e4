/*
 * Checks the store owner's group page against the test server. The owner has two group
 * applications, and only one is approved, with number 13579. The test opens
 * NativeStoreServiceGroupsActivity for the owner's store and opens the approved list, which must
 * leave the pending title out. It then picks the approved group, confirms the dialog, and polls
 * server state until the store's group map files that conversation under "customer".
 */
package com.elvozo.app.social

import android.app.AlertDialog
import android.content.DialogInterface
import com.elvozo.app.chat.ui.NativeStoreServiceGroupsActivity
import com.elvozo.app.social.SocialTestSupport.app
import com.elvozo.app.social.SocialTestSupport.click
import com.elvozo.app.social.SocialTestSupport.has
import com.elvozo.app.social.SocialTestSupport.person
import com.elvozo.app.social.SocialTestSupport.server
import com.elvozo.app.social.SocialTestSupport.signIn
import com.elvozo.app.social.SocialTestSupport.signOut
import com.elvozo.app.social.SocialTestSupport.texts
import com.elvozo.app.social.SocialTestSupport.until
import com.elvozo.server.GroupApplication
import com.elvozo.server.approveGroupApplication
import com.elvozo.server.pages
import com.elvozo.server.social
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * SOCIAL-18 where the app reads group applications: the store's group page lists the owner's
 * approved applications ("登记已获批群") and registers the chosen group under a category.
 */
@RunWith(RobolectricTestRunner::class)
class GroupApplicationsTest {
    @After fun signOutAfter() = signOut()

    /**
     * Writes an application straight into the server's social state under a fresh id, unapproved;
     * approval is applied separately to the one that should appear.
     */
    private fun apply(applicantId: Long, title: String) =
        GroupApplication(server.state.newId("group-application"), applicantId, title).also { server.state.social.groupApplications[it.id] = it }

    @Test fun approvedApplicationIsRegisteredAsAStoreGroup() {
        server.pointApp(app)
        val owner = person("店主")
        val store = server.state.createStore(owner.id, "一号店")
        // Stays pending so the assertFalse below can check that no listed row starts with its
        // title.
        apply(owner.id, "待审群")
        val approved = apply(owner.id, "客户二群").also { server.state.approveGroupApplication(it, "13579") }
        signIn(owner)
        val page = Robolectric.buildActivity(NativeStoreServiceGroupsActivity::class.java,
            NativeStoreServiceGroupsActivity.intent(app, store.id)).setup().get()
        until("groups") { page.has("登记已获批群") }
        page.click("登记已获批群")
        until("approved groups") { page.has("客户二群 · 13579") }
        assertFalse(page.texts().any { it.startsWith("待审群") })
        page.click("客户二群 · 13579")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("registered") { server.state.pages.storeGroups[store.id]?.get(approved.conversationId) == "customer" }
    }
}
