/*
 * Seeds a host with a store and a live room in the console server's state, signs a viewer in, and
 * drives NativeLiveActivity: joining the room, sending a question through the 弹幕 input, then
 * checking the question on the server, its line in the feed, and the room's viewer set.
 */
package com.elvozo.app.nativeapp.marketing

import android.widget.EditText
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeLiveActivity
import com.elvozo.app.nativeapp.admin.AdminConsole
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.server.LiveRoom
import com.elvozo.server.live
import android.os.Looper
import com.elvozo.app.nativeapp.admin.texts
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** STORE-20: a viewer opens the live rooms, joins a host's room and asks the host a question. */
@RunWith(RobolectricTestRunner::class)
class NativeLiveTest {
    /**
     * A new console for each test method, so rooms and users do not carry over between tests.
     */
    private val console = AdminConsole()

    /**
     * The stored sign-in is cleared before the console shuts down.
     */
    @After fun stop() { AuthStore.clear(console.app); console.shutdown() }

    @Test fun viewerJoinsRoomAndAsks() {
        val state = console.server.state
        val host = console.user("13900000001", "开奖主播")
        state.createStore(host.id, "幸运彩票店")
        // The map key and the room's own id are both 77, which the lookups and the activeRoom
        // check below depend on.
        state.live.rooms[77] = LiveRoom(77, host.id, "ssq", "双色球今晚开奖", "21:15 准时开始")
        console.signIn(console.user("13900000002", "观众甲"))

        val live = Robolectric.buildActivity(NativeLiveActivity::class.java, NativeLiveActivity.intent(console.app)).setup().get()
        console.shows(live, "双色球今晚开奖")
        console.tap(live, "进入直播间")
        console.shows(live, "离开直播间")
        // The id is compared as 77L because the room id is a Long.
        assertEquals(77L, live.activeRoom?.id)
        console.tap(live, "弹幕")
        // The first visible EditText in tree order is the one typed into, expected to be the input
        // that the 弹幕 tap brings up.
        live.window.decorView.tree().filterIsInstance<EditText>().first { it.isShown }.setText("今晚蓝球几号？")
        console.tap(live, "发送")
        console.until("the question on the server") { state.live.rooms[77]!!.questions.isNotEmpty() }
        assertEquals("今晚蓝球几号？", state.live.rooms[77]!!.questions.single().text)
        // The feed polls on the main looper's clock: let it run on.
        console.until("the danmaku") {
            // idle() would only run tasks that are already due; idleFor moves the looper clock 200
            // ms forward on every round, so the feed's delayed polls run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The feed line is the sender's name and the question, joined by an ideographic space.
            live.texts().any { it.contains("观众甲　今晚蓝球几号？") }
        }
        // A set holding only the viewer's id, so the host is not counted as a viewer and joining
        // once leaves one entry.
        assertEquals(setOf(state.userByPhone("13900000002")!!.id), state.live.rooms[77]!!.viewers)
    }
}
