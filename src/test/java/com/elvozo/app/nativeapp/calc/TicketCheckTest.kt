/*
 * Drives the ticket-check screen against an in-process server. Pasted ticket text is checked
 * against the server's draws, and a camera photo goes to the server's recognizer. Each test signs
 * in a new user, opens the screen and types a ticket into the field hinted "例如". It then presses
 * the text check, polls until a finished or failed message appears, and asserts the prize, bet
 * count or error text. Native graphics mode lets the camera test encode a real bitmap and measure
 * its size.
 */
package com.elvozo.app.nativeapp.calc

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.server.ticketOcr
import org.robolectric.annotation.GraphicsMode
import com.elvozo.app.MainActivity
import com.elvozo.app.nativeapp.NativeTicketActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import com.elvozo.server.ElvozoServer
import com.elvozo.server.lottery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketCheckTest {
    /**
     * A fresh server for each test instance, shut down by stop().
     */
    private val server: ElvozoServer = CalcTestSupport.startServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun pastedTicketIsMarkedAgainstItsDraw() {
        CalcTestSupport.signIn(server, server.state.createUser("13800000021", "secret-1", "核奖用户"))
        // first() throws if the seeded SSQ draws lack period 2025030.
        val draw = server.state.lottery.games.getValue("ssq").draws.first { it.period == "2025030" }
        val reds = draw.values.take(6)
        // Five of the drawn reds, one red that was not drawn, and the drawn blue: 5+1 (三等奖 3000) at 2倍.
        val miss = (1..33).map { it.toString().padStart(2, '0') }.first { it !in reds }
        // miss is the smallest red from 01 to 33 that was not drawn, so the ticket holds exactly
        // five drawn reds; sorting keeps the reds ascending.
        val ticketReds = (reds.take(5) + miss).sorted()
        // The feature key the catalog gives the ticket check, as the app's feature router opens it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A bare activity hosts the feature request so the test can read the intent that the
        // request starts.
        assertTrue(MainActivity.requestFeature(host, "ticket"))
        val started = shadowOf(host).nextStartedActivity
        assertEquals(NativeTicketActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(NativeTicketActivity::class.java, started).setup().get()
        // The reds are joined by '+', followed by ' + ', the drawn blue, then the multiple [2倍].
        type(activity, "例如", "中国福利彩票 双色球 2025030期 ${ticketReds.joinToString("+")} + ${draw.values[6]} [2倍]")
        click(activity, "按文字核奖")
        waitUntil("the check") { text(activity).contains("核奖完成") }
        val shown = text(activity)
        assertTrue(shown, shown.contains("检测到中奖 · ¥6000"))
        // Worked: 1 bet × 3000 × 2 = 6000, matching the total above.
        assertTrue(shown, shown.contains("三等奖  ·  1 注 × ¥3000 × 2 倍 = ¥6000"))
    }

    @Test
    fun ticketOfAnIssueWithoutADrawIsNotMarkedAgainstAnotherDraw() {
        CalcTestSupport.signIn(server, server.state.createUser("13800000023", "secret-1", "核奖用户"))
        // This makes sure the period has no draw, so the expected failure cannot come from
        // matching some other draw.
        assertTrue(server.state.lottery.games.getValue("ssq").draws.none { it.period == "2099001" })
        val activity = Robolectric.buildActivity(NativeTicketActivity::class.java).setup().get()
        type(activity, "例如", "中国福利彩票 双色球 2099001期 01+02+03+04+05+06 + 07 [1倍]")
        click(activity, "按文字核奖")
        waitUntil("the check") { text(activity).contains("核奖失败") || text(activity).contains("核奖完成") }
        // The check must fail instead of marking the ticket against another period's draw.
        assertTrue(text(activity), text(activity).contains("核奖失败：开奖数据加载失败：暂无对应期号"))
    }

    @Test
    fun danTuoTicketCountsOnlyBetsHoldingEveryDan() {
        CalcTestSupport.signIn(server, server.state.createUser("13800000024", "secret-1", "胆拖用户"))
        val activity = Robolectric.buildActivity(NativeTicketActivity::class.java).setup().get()
        // Two dan reds and six drag reds: each bet takes both dan and 4 of the 6 drag, C(6,4) = 15.
        type(activity, "例如", "中国福利彩票 双色球 2025030期 01+02~03+04+05+06+07+08*09 [1倍]")
        click(activity, "按文字核奖")
        waitUntil("the check") { text(activity).contains("核奖完成") }
        // Worked: C(6,4) = 15 red sets, times the single blue 09, gives 15 bets.
        assertTrue(text(activity), text(activity).contains("投注注数：15；"))
    }

    @Test
    fun fc3dTicketIsMarkedByItsOwnPlay() {
        CalcTestSupport.signIn(server, server.state.createUser("13800000025", "secret-1", "3D用户"))
        val activity = Robolectric.buildActivity(NativeTicketActivity::class.java).setup().get()
        // Draw 2025003 is 6 3 0. A straight ticket of those digits in another order wins nothing.
        type(activity, "例如", "福彩3D 第2025003期 直选 00 03 06 1倍")
        click(activity, "按文字核奖")
        waitUntil("the check") { text(activity).contains("核奖完成") }
        // 00 03 06 holds the digits 6, 3 and 0 but not in their drawn positions, so the straight
        // bet pays 0.
        assertTrue(text(activity), text(activity).contains("未达到派奖条件 · ¥0"))
        // A group ticket in the drawn order takes the group prize, not the straight one.
        type(activity, "例如", "福彩3D 第2025003期 组选6 06 03 00 1倍")
        click(activity, "按文字核奖")
        waitUntil("the check") { text(activity).contains("核奖完成") }
        // The same digits as a group-6 bet: 1 bet × 173 × 1.
        assertTrue(text(activity), text(activity).contains("组选6  ·  1 注 × ¥173 × 1 倍 = ¥173"))
    }

    @Test
    fun cameraPhotoGoesToTheRecognizerAndFallsBackToPaste() {
        CalcTestSupport.signIn(server, server.state.createUser("13800000022", "secret-1", "拍照用户"))
        // A camera app on the phone.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // screen finds a camera to launch.
        shadowOf(context.packageManager).addActivityIfNotPresent(camera)
        shadowOf(context.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = Robolectric.buildActivity(NativeTicketActivity::class.java).setup().get()
        click(activity, "拍照识别")
        // The capture intent must carry EXTRA_OUTPUT, the URI the photo is written to below.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes a 2000x1000 photo where the screen asked for it.
        val photo = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        context.contentResolver.openOutputStream(capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data, so the screen has to read the photo from the URI it
        // supplied.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        waitUntil("the recognizer's answer") { text(activity).contains("识别失败") }
        // Sent at most 1600 wide, aspect kept; the stand-in has no recognizer, so the paste way is offered.
        assertEquals(listOf(1600 to 800), server.state.ticketOcr.images)
        // Worked: 2000 × 1000 scaled by 1600/2000 = 0.8 gives 1600 × 800, and the server logged
        // exactly that one image before the failure message offered the paste route.
        assertTrue(text(activity), text(activity).contains("识别失败：票面文字识别服务暂不可用；可改用下方粘贴方式"))
    }
}
