package com.elvozo.app.chat.ui

import com.elvozo.app.login.NativeLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** LIST-08: a session replaced elsewhere sends the home screen back to login with the server's notice. */
class SessionExpiryTest : HomeTestBase() {
    @Test fun replacedSessionReturnsToLoginWithTheNotice() {
        val home = openHome()
        server.state.revokeSessions(alice.id)
        home.graph.sync.kick()
        until("login") { home.isFinishing }
        assertEquals(NativeLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast())
    }
}
