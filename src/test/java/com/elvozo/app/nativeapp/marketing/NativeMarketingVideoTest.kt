/*
 * Drives the marketing-video screen end to end against the server held by AdminConsole. The user
 * picks a picture, fills the title and script fields, asks for an estimate and confirms. The
 * server's clock is frozen before confirming and later moved forward by RENDER_MS, so the job
 * shows queued at 0% and then completed at 100% only when the test taps refresh. After each test
 * the stored session is cleared and the console shut down, so the next test starts signed out.
 */
package com.elvozo.app.nativeapp.marketing

import android.widget.EditText
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeMarketingVideoActivity
import com.elvozo.app.nativeapp.admin.AdminConsole
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.app.nativeapp.marketing.PickedMedia.Companion.answerPicker
import com.elvozo.server.RENDER_MS
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MARKETING-18: upload a picture, estimate, confirm, follow the job to its video in history. */
@RunWith(RobolectricTestRunner::class)
class NativeMarketingVideoTest {
    private val console = AdminConsole()

    @After fun stop() { AuthStore.clear(console.app); console.shutdown() }

    @Test fun submitsJobAndListsItInHistory() {
        PickedMedia.install()
        console.signIn(console.user("13900000003", "店主乙"))
        val screen = Robolectric.buildActivity(NativeMarketingVideoActivity::class.java, NativeMarketingVideoActivity.intent(console.app)).setup().get()
        console.shows(screen, "还没有生成记录")
        console.tap(screen, "选择画面素材")
        console.answerPicker(screen, "shop.jpg")
        console.shows(screen, "已上传画面素材：1份")
        // Fields are keyed by content description, so getValue throws at once if either labelled
        // field is missing.
        val inputs = screen.window.decorView.tree().filterIsInstance<EditText>().associateBy { it.contentDescription.toString() }
        inputs.getValue("视频标题").setText("周末开业酬宾")
        inputs.getValue("口播文案").setText("本周末进店购彩即送精美礼品，欢迎光临！")
        console.tap(screen, "估算积分")
        console.shows(screen, "预计消耗 10 积分")
        // The server's clock stands still until the test moves it, so the job's progress follows the test, not the machine.
        val start = console.server.state.now()
        console.server.state.clock = { start }
        console.tap(screen, "确认生成")
        console.shows(screen, "周末开业酬宾 · 排队中 0%")
        // Advancing exactly RENDER_MS past the frozen start is what the test expects to turn the
        // queued job into a finished one on the next refresh.
        console.server.state.clock = { start + RENDER_MS }
        console.tap(screen, "刷新进度")
        console.shows(screen, "已完成 · 100%")
        console.shows(screen, "保存到相册")
    }
}
