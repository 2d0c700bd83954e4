/*
 * Signs a user in through AdminConsole, opens NativeDrawPosterActivity as Android opens it, and
 * checks its poster model and rendered bitmap against the latest ssq draw in the console server's
 * state before saving.
 */
package com.elvozo.app.nativeapp.marketing

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeDrawPosterActivity
import com.elvozo.app.nativeapp.admin.AdminConsole
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.server.lottery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** STORE-21: the draw poster (declared, started as Android starts it) renders the latest draws and saves. */
@RunWith(RobolectricTestRunner::class)
class NativeDrawPosterTest {
    /**
     * A new console for each test method, since JUnit builds a fresh instance for every test.
     */
    private val console = AdminConsole()

    /**
     * The stored sign-in is cleared before the console shuts down.
     */
    @After fun stop() { AuthStore.clear(console.app); console.shutdown() }

    @Test fun rendersPosterForLatestDraw() {
        console.signIn(console.user("13900000005", "店主丁"))
        val latest = console.server.state.lottery.games.getValue("ssq").draws.last()
        val screen = Robolectric.buildActivity(NativeDrawPosterActivity::class.java, NativeDrawPosterActivity.intent(console.app)).setup().get()
        console.shows(screen, "双色球 ${latest.period}期")
        val model = screen.posterView.model!!
        // Filtering GAME_ORDER down to the games in the model checks that they appear in that
        // order without requiring every game to be present.
        assertEquals(NativeDrawPosterActivity.GAME_ORDER.filter { game -> model.games.any { it.game == game } }, model.games.map { it.game })
        assertEquals(latest.values, model.games.first { it.game == "ssq" }.values)
        val poster = screen.posterView.renderBitmap()
        // The poster renders at a fixed 1080 by 2160, whatever the view's size on screen.
        assertEquals(1080 to 2160, poster.width to poster.height)
        console.tap(screen, "保存海报")
        // A toast confirms the save.
        console.until("the saved poster") { console.toasts().contains("开奖海报已保存到相册") }
    }
}
