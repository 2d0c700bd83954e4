/*
 * Robolectric tests of NativeAiRecommendationActivity opened the ways that shared cards and
 * personal lotteries open it, run against the server from AiScreenTestBase. Expected numbers come
 * from calling the same server's public model endpoint with OkHttp, so the screen's text is
 * compared with what that endpoint computes. The tests cover generating and then settling an
 * official record, the community plan and record pages shown as dialogs, publishing a pick to the
 * community, and a model built only from a personal lottery's own draws.
 */
package com.elvozo.app.ai

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.nativeapp.NativeAiRecommendationActivity
import com.elvozo.app.nativeapp.NativePlatformShare
import com.elvozo.server.CustomLottery
import com.elvozo.server.Draw
import com.elvozo.server.LotteryGame
import com.elvozo.server.customLotteries
import com.elvozo.server.lottery
import com.elvozo.server.membership
import com.elvozo.server.ai
import com.elvozo.server.reco
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AI recommendations: the screen as a shared recommendation card opens it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class AiRecommendationTest : AiScreenTestBase() {
    private fun NativeAiRecommendationActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    /** The model as the public endpoint computes it, for comparison. */
    private fun model(mode: String): JSONObject {
        // Asks for fc3d in the given mode with a 30-draw long window, a 10-draw recent window, 10
        // backtests and 5 values; the screen's text only matches if it uses the same settings.
        val body = JSONObject().put("gameKey", "fc3d").put("modeId", mode).put("longWindow", 30).put("recentWindow", 10).put("backtestCount", 10).put("valueCount", 5)
        val request = Request.Builder().url(server.origin + "/api/business/public/ai-recommendation/model")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // Posts synchronously and returns the response's data object; a missing body makes the
        // call throw.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("data")
    }

    @Test fun sharedModeShowsEachAlgorithmAndGeneratesTheOfficialRecord() {
        val intent = Intent(app, NativeAiRecommendationActivity::class.java).putExtra("sourceTab", "ai")
            .putExtra("gameKey", "fc3d").putExtra("shareModeId", "sum")
        val screen = Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, intent).setup().get()
        // The first algorithm's current pick is the one the screen is expected to show.
        val hot = model("sum").getJSONArray("algorithms").getJSONObject(0).getJSONObject("current")
        until { screen.texts().any { it.contains(hot.getString("recommendationText")) } }
        // The period line puts two spaces before the numbers.
        assertTrue(screen.texts().contains("第${hot.getString("targetPeriod")}期  ${hot.getString("recommendationText")}"))
        // Until a record is generated, the page reports that there is no official record for the
        // mode.
        until { screen.texts().any { it.startsWith("当前玩法暂无正式记录") } }

        screen.window.decorView.all().filterIsInstance<Button>().first { it.text == "生成本期正式推荐" }.performClick()
        // After the tap, the record summary counts one record.
        until { screen.texts().any { it.startsWith("总记录 1 条") } }
        val record = server.state.ai.official.values.single()
        assertEquals("sum", record.getString("modeId"))
        // The new record is listed with its issue, its numbers and the waiting-for-draw state.
        assertTrue(screen.texts().contains("第${record.getString("issue")}期 · ${hot.getString("recommendationText")} · 等待开奖"))

        // Choosing another mode recomputes the model for it.
        val position = model("position").getJSONArray("algorithms").getJSONObject(0).getJSONObject("current").getString("recommendationText")
        // Selecting spinner position 0 must switch to the position mode, whose pick the test then
        // waits for.
        screen.window.decorView.all().filterIsInstance<Spinner>().single().setSelection(0)
        until { screen.texts().any { it.contains(position) } }
    }

    /** The views of the community pages (dialogs) open over a screen. */
    private fun pages() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { it.window!!.decorView.all() }
    /**
     * All text views of the open dialogs, in tree order.
     */
    private fun pageTexts() = pages().filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun aPlanOpensAsTheCommunityTrialAndItsOfficialRecordAlsoFromASharedCard() {
        val intent = Intent(app, NativeAiRecommendationActivity::class.java).putExtra("gameKey", "fc3d").putExtra("shareModeId", "sum")
        val screen = Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, intent).setup().get()
        // Waits for the plan button, then opens the plan page as a dialog.
        until { screen.window.decorView.all().any { it is Button && it.text == "查看方案 ›" } }
        screen.window.decorView.all().filterIsInstance<Button>().first { it.text == "查看方案 ›" }.performClick()
        // "AI  长期热号", with two spaces, marks the plan page; its button then opens the official
        // record page.
        until { pageTexts().contains("AI  长期热号") }
        pages().filterIsInstance<Button>().first { it.text == "查看本期正式推荐 ›" }.performClick()
        until { pageTexts().contains("AI  彩枢汇官方") }
        // Exactly one official record exists on the server once that page has opened.
        val record = server.state.ai.official.values.single()
        val line = "和值 · 第${record.getString("targetPeriod")}期正式方案"
        assertTrue(pageTexts().contains(line))

        // A shared official record card in a chat opens the record's page.
        org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // The share points at the record by id, both in its id field and in the officialRecord
        // query parameter.
        val share = JSONObject().put("kind", "ai").put("id", record.getLong("id")).put("path", "/jingcai.html?source=ai&officialRecord=${record.getLong("id")}")
        NativePlatformShare.openDestination(screen, NativePlatformShare.parse(JSONObject().put("platform_share", share).toString())!!)
        // openDestination started an activity, which the test builds from the started intent and
        // then waits on for the same line.
        Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        until { pageTexts().contains(line) }
    }

    /**
     * Text of the clipboard's first item, or null if nothing has been copied.
     */
    private fun clipboard() = (app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    @Test fun theOfficialRecordShowsItsAnalysisAndIsSettledOnceItsPeriodIsDrawn() {
        val intent = Intent(app, NativeAiRecommendationActivity::class.java).putExtra("gameKey", "fc3d").putExtra("shareModeId", "position")
        val screen = Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, intent).setup().get()
        until { screen.window.decorView.all().any { it is Button && it.text == "查看方案 ›" } }
        screen.window.decorView.all().filterIsInstance<Button>().first { it.text == "查看方案 ›" }.performClick()
        until { pages().any { it is Button && it.text == "查看本期正式推荐 ›" } }
        pages().filterIsInstance<Button>().first { it.text == "查看本期正式推荐 ›" }.performClick()
        until { pageTexts().contains("AI  彩枢汇官方") }
        val fc3d = server.state.lottery.games.getValue("fc3d")
        val current = server.state.ai.official.values.single().getJSONObject("snapshot").getJSONObject("current")
        // The "数据截至" line shows the period of the latest draw held.
        assertTrue(pageTexts().any { it.startsWith("数据截至：${fc3d.draws.last().period}期") })
        // 策略简析 tells the window and how often the first place's pick came in it.
        val window = fc3d.draws.takeLast(30)
        val pick = current.getJSONObject("recommendation").getJSONArray("positions").getJSONObject(0).getJSONArray("values").getInt(0)
        val reasons = pageTexts().single { it.startsWith("取近${window.size}期（截至第${fc3d.draws.last().period}期）") }
        // Counts how often the first-place pick came up as the first value in the last 30 draws,
        // e.g. pick 7 appearing in 4 draws reads "第1位：7（4次）".
        assertTrue(reasons.contains("第1位：$pick（${window.count { it.values[0].toInt() == pick }}次）"))
        // The freeze deadline, the day after the last draw held, has passed.
        until { pageTexts().contains("开奖处理中，等待记录结算") }
        // The last "复制号码" button copies the numbers, and the clipboard must then hold the record's
        // recommendation text.
        pages().filterIsInstance<Button>().last { it.text == "复制号码" }.performClick()
        until { clipboard() != null }
        assertEquals(current.getString("recommendationText"), clipboard())

        // The record's period is drawn with the first pick of each place: the records list counts it settled, a hit.
        val positions = current.getJSONObject("recommendation").getJSONArray("positions")
        // The draw is built from the first value of each place, so every place matches the record.
        val drawn = List(positions.length()) { positions.getJSONObject(it).getJSONArray("values").getString(0) }
        // The game is replaced with one whose draws end with the record's target period.
        server.state.lottery.games["fc3d"] = LotteryGame("fc3d", fc3d.name, fc3d.draws + Draw(current.getString("targetPeriod"), "2025-02-06", drawn))
        org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // A fresh screen opened from the same intent has to show the record as settled and a hit.
        val again = Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, intent).setup().get()
        until { again.texts().any { it.startsWith("总记录 1 条 · 已结算 1 条") } }
        assertTrue(again.texts().contains("第${current.getString("targetPeriod")}期 · ${current.getString("recommendationText")} · 命中"))
    }

    @Test fun algorithmPickIsPublishedToTheCommunity() {
        val user = server.state.users.values.single()
        // Marks the user as an approved recommender before publishing.
        server.state.reco.applications[user.id] = JSONObject().put("status", "approved")
        val intent = Intent(app, NativeAiRecommendationActivity::class.java).putExtra("sourceTab", "ai")
            .putExtra("gameKey", "fc3d").putExtra("shareModeId", "position")
        val screen = Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, intent).setup().get()
        val hot = model("position").getJSONArray("algorithms").getJSONObject(0).getJSONObject("current")
        until { screen.texts().any { it.contains(hot.getString("recommendationText")) } }
        screen.window.decorView.all().filterIsInstance<Button>().first { it.text == "发布到推荐社区" }.performClick()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // The last EditText in the dialog's custom view receives the note.
        dialog.findViewById<ViewGroup>(android.R.id.custom).all().filterIsInstance<android.widget.EditText>().last().setText("近30期热号")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for either outcome, then asserts success, so a failure reports the screen's texts.
        until { screen.texts().any { it.startsWith("推荐已") || it.startsWith("发布失败") } }
        assertTrue(screen.texts().toString(), screen.texts().contains("推荐已发布"))
        val published = server.state.reco.recommendations.values.single().body
        assertEquals(hot.getString("recommendationText"), published.getString("numbers"))
        assertEquals(hot.getString("targetPeriod"), published.getString("issue"))
        // The published provenance names "hot" as the algorithm id.
        assertEquals("hot", published.getJSONObject("selectionRules").getJSONObject("aiProvenance").getString("algorithmId"))
    }

    @Test fun personalLotteryModelIsComputedFromItsOwnDraws() {
        val user = server.state.users.values.single()
        // Grants the membership right that the personal lottery screen uses.
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        val lottery = CustomLottery(server.state.newId("custom-lottery"), user.id, "digit3", "我的三星")
        server.state.customLotteries.lotteries[lottery.id] = lottery
        // Each place cycles through five digits: 0-4, 5-9 and the even digits.
        repeat(15) { server.state.customLotteries.addDraw(lottery, "2025${100 + it}", "2025-02-${10 + it}", listOf(listOf(it % 5, 5 + it % 5, 2 * (it % 5)))) }
        // The extras give the lottery's id, the fc3d game it follows, three places and its name.
        val intent = Intent(app, NativeAiRecommendationActivity::class.java).putExtra("personal_lottery_id", lottery.id)
            .putExtra("personal_lottery_game", "fc3d").putExtra("personal_lottery_star", 3).putExtra("personal_lottery_name", lottery.name)
            .putExtra("shareModeId", "position")
        val screen = Robolectric.buildActivity(NativeAiRecommendationActivity::class.java, intent).setup().get()
        // Each place lists the five digits it cycled through, with places separated by " | "; e.g.
        // the third place, 2 times 0 to 4, gives "0 2 4 6 8".
        until { screen.texts().any { it.contains("0 1 2 3 4 | 5 6 7 8 9 | 0 2 4 6 8") } }
        assertTrue(screen.texts().contains("我的三星"))
    }
}
