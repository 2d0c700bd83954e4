/*
 * Runs the recommendation and learning screens under Robolectric against an ElvozoServer. The app
 * is pointed at that server, and two users are created before each test. Tests sign in by saving a
 * server-made session into AuthStore. They drive screens only through text and description lookups
 * over the activity and its showing dialogs, and poll with until. Fixtures such as
 * recommendations, coins, review cases and learning products are written straight into
 * server.state. Results are checked both on screen and in that state. After each test the session
 * is cleared and the server shut down.
 */
package com.elvozo.app.nativeapp.reco

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeLearningDetailActivity
import com.elvozo.app.nativeapp.NativeManualRecommendationPublishActivity
import com.elvozo.app.nativeapp.NativeRecommendationDraft
import com.elvozo.app.nativeapp.NativeRecommendationActivity
import com.elvozo.app.nativeapp.NativeRecommendationManagementActivity
import com.elvozo.app.nativeapp.NativeRecommendationReviewActivity
import com.elvozo.server.ElvozoServer
import com.elvozo.server.RecoCase
import com.elvozo.server.RecoRecommendation
import com.elvozo.server.User
import com.elvozo.server.admin
import com.elvozo.server.ai
import com.elvozo.server.reco
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** RECO: the recommendation center, publishing, moderation and learning against the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class RecommendationTest {
    /**
     * JUnit builds a new test instance per test method, so each test starts its own server with
     * empty state.
     */
    private val server = ElvozoServer().start()
    /**
     * A getter rather than a stored value, so the application is looked up when used instead of
     * when the field is initialised.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var publisher: User
    private lateinit var reader: User

    @Before fun setUp() {
        // This runs before every test body, so each screen a test builds starts after the app has
        // been pointed at this server.
        server.pointApp(app)
        publisher = server.state.createUser("13800000001", "password1", "推荐达人")
        reader = server.state.createUser("13800000002", "password1", "彩迷小王")
    }

    @After fun stop() { AuthStore.clear(app); server.shutdown() }

    /**
     * Tests switch users by calling this again before building the next screen. Each call saves a
     * new session from the server for that user.
     */
    private fun signIn(user: User) = AuthStore.save(app, server.state.createSession(user), user.id, user.displayName, "dual")

    /**
     * Polls until done is true. The condition is checked first, so one that already holds returns
     * without waiting. Otherwise each round sleeps 10 ms, giving background requests time, then
     * idles the main looper so their results reach the views. After ten seconds check throws an
     * IllegalStateException naming what was awaited.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Every view on screen: the activity and the dialogs (community pages) over it, newest last. */
    private fun Activity.views(): List<View> {
        // Only showing dialogs are included. They come after the activity's window, so later
        // entries belong to windows opened later.
        val roots = listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        // Dropping views that are not shown keeps hidden tabs and gone views from matching a
        // lookup.
        return roots.flatMap(::walk).filter { it.isShown }
    }

    private fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * The last match wins, so a label repeated in a dialog over the activity resolves to the
     * dialog's copy. Returns null when nothing matches.
     */
    private fun Activity.find(text: String) = views().filterIsInstance<TextView>().lastOrNull { it.text.toString() == text }
    private fun Activity.tap(text: String) {
        // The view is looked up again after the wait. The click goes to the newest match, then
        // idling lets its posted work run.
        until("\"$text\"") { find(text)?.isEnabled == true }
        find(text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * last throws if no shown field carries this description, failing the test at the step that
     * needed it.
     */
    private fun Activity.field(description: String) = views().filterIsInstance<EditText>().last { it.contentDescription == description }

    /**
     * Inserts an fc3d 定位独胆 recommendation straight into state, bypassing publishing. For picks 5,
     * 9, 8 the numbers text becomes "1位：5 | 2位：9 | 3位：8". The positions rule then gets one value
     * per position. The price is 0 unless a test changes the body afterwards.
     */
    private fun published(title: String, issue: String = "2026101", picks: List<Int> = listOf(1, 2, 3), author: User = publisher): RecoRecommendation {
        val body = JSONObject().put("lottery", "fc3d").put("issue", issue).put("title", title).put("content", "看好小号")
            .put("playKey", "定位独胆").put("numbers", picks.mapIndexed { i, n -> "${i + 1}位：$n" }.joinToString(" | ")).put("priceCoins", 0)
            .put("selectionRules", JSONObject("{ruleType:'ai-reference',modeId:'position-1',gameKey:'fc3d',kind:'position'}")
                .put("positions", org.json.JSONArray(picks.mapIndexed { i, n -> JSONObject().put("position", i + 1).put("values", org.json.JSONArray(listOf(n))) })))
        // The row is stored under the same id it was built with, so row.id works both as the state
        // key and in screen labels.
        return RecoRecommendation(server.state.newId("recommendation"), author.id, body, server.state.now())
            .also { server.state.reco.recommendations[it.id] = it }
    }

    private fun center() = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
        NativeRecommendationActivity.intent(app, "manual-recommend")).setup().get()

    /** Taps an entry of [this] screen and opens the screen it starts, which must be a [type]. */
    private fun <T : Activity> Activity.enter(entry: String, type: Class<T>): T {
        tap(entry)
        val next = shadowOf(this).nextStartedActivity
        assertEquals(type.name, next.component?.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    @Test fun publisherApplicationIsApprovedInReviewThenThePublisherPublishes() {
        signIn(publisher)
        val before = center()
        val publish = before.enter("申请发布资格", NativeManualRecommendationPublishActivity::class.java)
        // Before approval, the center must offer neither the publisher's list nor the review
        // entry.
        assertTrue(before.find("我的发布") == null && before.find("推荐审核") == null)
        publish.tap("申请彩迷发布资格与状态")
        until("the application form") { publish.views().any { it.contentDescription == "发布资格经验说明" } }
        publish.field("发布资格经验说明").setText("五年福彩3D定位研究经验，坚持理性购彩，按期复盘每期推荐。")
        // The last shown checkbox on the form is taken as the consent box the application
        // requires.
        publish.views().filterIsInstance<CheckBox>().last().isChecked = true
        publish.tap("提交资格申请")
        until("the application") { publish.texts().contains("资格申请已提交，等待管理员审核。") }
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()

        // The admin is created only now with the system_admin role. Signing in as them before
        // building a new center is what exposes 推荐审核.
        val admin = server.state.createUser("13900000000", "password1", "平台管理员", "system_admin")
        signIn(admin)
        val review = center().enter("推荐审核", NativeRecommendationReviewActivity::class.java)
        review.tap("审核通过")
        review.tap("确认审核通过")
        // The decision is confirmed in server state, keyed by the applicant's id, rather than on
        // screen.
        until("the decision") { server.state.reco.applications[publisher.id]?.optString("status") == "approved" }

        signIn(publisher)
        val after = center()
        val form = after.enter("发布推荐", NativeManualRecommendationPublishActivity::class.java)
        val mode = form.views().filterIsInstance<Spinner>().first { it.contentDescription == "推荐玩法" }
        until("the modes") { mode.adapter != null }
        // The index is found by the adapter's label. first throws if this mode is not offered.
        mode.setSelection((0 until mode.adapter.count).first { mode.adapter.getItem(it) == "定位独胆" })
        // Picking the mode creates the number fields, so the test waits for exactly three before
        // filling them.
        until("the number fields") { form.views().count { it.contentDescription?.endsWith("号码") == true } == 3 }
        form.field("目标期号").setText("2026102")
        form.views().filterIsInstance<EditText>().filter { it.contentDescription?.endsWith("号码") == true }
            .forEachIndexed { index, it -> it.setText("${index + 4}") }
        form.field("推荐标题").setText("本期定位独胆")
        form.field("推荐说明").setText("近十期小号偏多，仅供参考。")
        form.views().filterIsInstance<CheckBox>().first { it.text == "我已核对期号、玩法、号码和说明" }.isChecked = true
        form.tap("预览并提交")
        form.tap("确认提交")
        until("the publication") { form.texts().any { it.endsWith("已发布，内容按该期查看权限和公开时间展示。") } }
        // No row existed before, so single shows that the submission created exactly one.
        val row = server.state.reco.recommendations.values.single()
        assertEquals("approved", row.status)
        assertEquals("本期定位独胆", row.body.getString("title"))
        assertEquals(publisher.id, row.authorId)
        // After approval the same center offers 我的发布, which opens another
        // NativeRecommendationActivity.
        val mine = after.enter("我的发布", NativeRecommendationActivity::class.java)
        until("my publication") { mine.texts().contains("本期定位独胆") }
    }

    @Test fun aManualSsqBlueBallAboveSixteenIsRefused() {
        val mode = JSONObject().put("name", "单式").put("kind", "lotto-combo").put("primaryCount", 6).put("secondaryCount", 1).put("count", 0)
        // runCatching turns a refusal into a failed Result carrying its message. The second string
        // in the list is the single blue ball.
        fun model(blue: String) = runCatching { NativeRecommendationDraft.manualModel("ssq", "双色球", mode, "2026102", listOf("01 02 03 04 05 06", blue)) }
        // Sixteen is accepted as in range, and twenty is refused with the range message.
        assertTrue(model("16").isSuccess)
        assertEquals("号码不在当前玩法范围内", model("20").exceptionOrNull()?.message)
    }

    @Test fun anotherUserBrowsesFollowsCommentsWithAiDraftAndDeletes() {
        val row = published("三码直选参考")
        signIn(reader)
        val center = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "manual-recommend")).setup().get()
        until("the list") { center.texts().contains("三码直选参考") }
        // The card, not its title line, takes the tap.
        generateSequence<View>(center.find("三码直选参考")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        until("the detail") { center.texts().contains("看好小号") }
        center.tap("关注")
        // tap idles the looper after clicking, so the 已关注 label can be checked without waiting.
        assertTrue(center.find("已关注") != null)
        center.tap("我的关注")
        until("the followed author") { center.find("推荐达人") != null }
        // The followed-authors list shows in a dialog. Dismissing it keeps later lookups on the
        // detail.
        ShadowDialog.getLatestDialog().dismiss()

        center.tap("评论 0")
        center.tap("AI辅助评论")
        // The AI draft is expected to mention the recommendation's title in the comment field.
        until("the AI draft") { center.field("推荐评论内容").text.contains("三码直选参考") }
        center.tap("发表评论")
        until("the comment") { center.texts().any { it.startsWith("删除我的评论 #") } }
        val comment = server.state.reco.comments.single()
        assertEquals(reader.id, comment.authorId)
        // The AI marker is checked on the stored comment, so it must reach the server, not only
        // the field.
        assertTrue(comment.content.startsWith("【AI辅助评论】"))

        center.tap("删除我的评论 #${comment.id}")
        center.tap("确认删除评论")
        until("the deletion") { server.state.reco.comments.isEmpty() }
        // Deleting the comment leaves the recommendation itself in place.
        assertEquals(row.id, server.state.reco.recommendations.keys.single())
    }

    /**
     * Returns the center itself, because the detail opens inside the same activity rather than as
     * a new screen.
     */
    private fun openDetail(title: String): Activity {
        val center = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "manual-recommend")).setup().get()
        until("the list") { center.texts().contains(title) }
        generateSequence<View>(center.find(title)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        return center
    }

    @Test fun aReaderTipsThePublisherWithCoins() {
        val row = published("值得打赏的推荐")
        // The reader starts with 15 coins. A 10-coin tip leaves 5, and the publisher, who had no
        // entry, ends with 10.
        server.state.reco.coins[reader.id] = 15
        signIn(reader)
        val center = openDetail("值得打赏的推荐")
        center.tap("打赏 0")
        center.tap("使用10彩币打赏")
        until("the tip") { server.state.reco.supports.size == 1 }
        assertEquals(5, server.state.reco.coins[reader.id])
        assertEquals(10, server.state.reco.coins[publisher.id])
        // The tip count on the button goes from 0 to 1 once the screen reloads.
        until("the count") { center.find("打赏 1") != null }
        assertEquals(row.id, server.state.reco.supports.values.single().getLong("recommendationId"))
    }

    @Test fun aPaidRecommendationOpensOnlyAfterItsCoinsArePaid() {
        // The price is raised to 8 after insertion by editing the stored body, and the reader
        // holds 7, one short.
        published("付费推荐").body.put("priceCoins", 8)
        server.state.reco.coins[reader.id] = 7
        signIn(reader)
        val center = openDetail("付费推荐")
        center.tap("解锁内容")
        center.tap("8彩币查看")
        until("the refusal") { center.texts().any { it.contains("彩币余额不足") } }
        // After the refusal, the locked content text must still be absent.
        assertTrue(center.find("看好小号") == null)

        // Topping up to exactly 8 lets the same button succeed and leaves the reader at 0.
        server.state.reco.coins[reader.id] = 8
        center.tap("8彩币查看")
        until("the unlocked content") { center.find("看好小号") != null }
        assertEquals(0, server.state.reco.coins[reader.id])
        assertEquals(8, server.state.reco.coins[publisher.id])
    }

    @Test fun theBoardRanksAuthorsByTheirDrawnPicksAndTheAuthorPageCountsThem() {
        // fc3d 2025035 drew 8 7 8 and 2025036 drew 5 9 8; 2026101 is not drawn yet.
        published("未中的一期", "2025035"); published("命中的一期", "2025036", listOf(5, 9, 8)); published("待开奖的一期")
        // The reader's single drawn pick also hits, giving one settled issue with one hit against
        // the publisher's two settled issues with one hit.
        published("彩迷的命中", "2025036", listOf(5, 9, 8), reader)
        signIn(reader)
        val center = center()
        // For the publisher, 2025035 is a miss and 2025036 a hit. Two issues are settled, one
        // hits, and the latest settled one ends on a hit, so the current streak is 1.
        until("the board") { center.texts().contains("结算2期 中1期 · 当前1连红") }
        // Scored by the lower bound of the hit rate: one of one ranks above one of two.
        assertEquals(listOf("彩迷小王", "推荐达人"), center.texts().filter { it == "彩迷小王" || it == "推荐达人" }.take(2))
        assertTrue(center.texts().containsAll(listOf("结算1期 中1期 · 当前1连红", "定位独胆 · 中", "定位独胆 · 挂", "定位独胆 · 待开奖")))
        // Tapping the author's name climbs to the clickable row, and the author page then opens
        // within the center.
        generateSequence<View>(center.views().filterIsInstance<TextView>().first { it.text.toString() == "推荐达人" }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        // Three published, two settled, one hit and one miss: 1 of 2 gives 50.0%.
        until("the author page") { center.texts().any { it.startsWith("发布3条 · 结算2期\n1中/1挂 · 命中率50.0%") } }
    }

    @Test fun aReaderLikesARecommendationAndTakesTheLikeBack() {
        val row = published("点赞用推荐")
        signIn(reader)
        val center = openDetail("点赞用推荐")
        center.tap("点赞 0")
        until("the like") { center.find("取消点赞 1") != null }
        // row is the object stored in state, so its likes set shows the server's change directly.
        assertEquals(setOf(reader.id), row.likes)
        center.tap("取消点赞 1")
        until("the unlike") { row.likes.isEmpty() && center.find("点赞 0") != null }
    }

    @Test fun theNumbersOfARecommendationAreCopied() {
        published("复制号码用推荐")
        signIn(reader)
        val center = openDetail("复制号码用推荐")
        until("the detail") { center.texts().contains("看好小号") }
        center.tap("复制号码")
        until("the copied numbers") { clipboard() != null }
        // The copied text has one line per position, built from the default picks 1, 2 and 3.
        assertEquals("推荐第1位：1\n推荐第2位：2\n推荐第3位：3", clipboard())
    }

    @Test fun publisherWithdrawsFromMyPublishedAndTheCommunityNoLongerShowsIt() {
        val row = published("撤回前的推荐")
        signIn(publisher)
        val mine = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "my-published")).setup().get()
        until("my list") { mine.texts().contains("撤回前的推荐") }
        mine.tap("版本记录")
        // Either a first version entry or the empty-history message is accepted.
        until("the history") { mine.texts().any { it.startsWith("版本 1") } || mine.texts().contains("暂无历史记录") }
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        mine.tap("撤回")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the withdrawal") { row.status == "withdrawn" && mine.texts().contains("状态：withdrawn") }

        signIn(reader)
        val center = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "manual-recommend")).setup().get()
        // The only recommendation is withdrawn, so the public list shows its empty message.
        until("the public list") { center.texts().contains("暂无推荐") }
        assertTrue(center.find("撤回前的推荐") == null)
    }

    @Test fun aWithdrawnRecommendationIsEditedAndGoesBackToReview() {
        // The status is set directly, so the test starts from a withdrawn row without running the
        // withdraw flow.
        val row = published("撤回后修改").apply { status = "withdrawn" }
        signIn(publisher)
        val mine = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "my-published")).setup().get()
        mine.tap("修改并重新提交")
        val form = Robolectric.buildActivity(NativeManualRecommendationPublishActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        // The wait needs both the loaded title and an enabled submit button before the title is
        // overwritten.
        until("the original in the form") { form.field("推荐标题").text.toString() == "撤回后修改" && form.views().any { it is android.widget.Button && it.text == "预览并提交" && it.isEnabled } }
        form.field("推荐标题").setText("修改后的推荐")
        form.views().filterIsInstance<CheckBox>().first { it.text == "我已核对期号、玩法、号码和说明" }.isChecked = true
        form.tap("预览并提交")
        form.tap("确认提交")
        until("the resubmission") { form.texts().any { it.endsWith("已提交，等待管理员审核。") } }
        assertEquals("pending", row.status)
        // Resubmitting raises contentVersion to 2 and opens exactly one review case for this row.
        assertEquals(2, row.contentVersion)
        assertEquals("修改后的推荐", row.body.getString("title"))
        assertEquals(row.id, server.state.reco.cases.values.single().contentId)
    }

    @Test fun aPendingRecommendationIsRejectedInReviewWithAReasonThePublisherSees() {
        val row = published("待审核推荐").apply { status = "pending" }
        // A pending case is seeded by hand, so the review screen has an item to reject.
        RecoCase(server.state.newId("reco-case"), "recommendation", row.id, publisher.id, "新推荐", server.state.now()).also { server.state.reco.cases[it.id] = it }
        signIn(server.state.createUser("13900000000", "password1", "平台管理员", "system_admin"))
        val review = Robolectric.buildActivity(NativeRecommendationReviewActivity::class.java).setup().get()
        review.tap("拒绝")
        review.tap("确认拒绝")
        // The first confirm has no reason typed, and the status must stay pending.
        assertEquals("pending", row.status)
        review.field("审核意见").setText("号码与说明不符")
        review.tap("确认拒绝")
        until("the decision") { row.status == "rejected" }

        signIn(publisher)
        val mine = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "my-published")).setup().get()
        // The publisher's list shows the status together with the reviewer's reason.
        until("the reason") { mine.texts().contains("状态：rejected · 号码与说明不符") }
    }

    @Test fun aBundledArticleAndAPublishedCourseOpen() {
        signIn(reader)
        val article = Robolectric.buildActivity(NativeLearningDetailActivity::class.java,
            NativeLearningDetailActivity.intent(app, -1L)).setup().get()
        until("the article") { article.texts().contains("理性购彩须知") }
        assertTrue(article.texts().any { it.contains("每一期开奖都是独立事件") })

        val id = server.state.newId("learning-product")
        // The product is stored already approved and free, so it opens without review or payment.
        server.state.admin.products[id] = JSONObject().put("id", id).put("productType", "text_course").put("status", "approved")
            .put("title", "走势图入门课").put("summary", "三节课读懂走势").put("content", "第一课：遗漏值是距离上次开出的期数。").put("priceCoins", 0)
        val course = Robolectric.buildActivity(NativeLearningDetailActivity::class.java,
            NativeLearningDetailActivity.intent(app, id)).setup().get()
        until("the course") { course.texts().contains("走势图入门课") }
        assertTrue(course.texts().any { it.contains("遗漏值是距离上次开出的期数") })
    }

    @Test fun aCourseIsFavourited() {
        val id = server.state.newId("learning-product")
        server.state.admin.products[id] = JSONObject().put("id", id).put("productType", "text_course").put("status", "approved")
            .put("title", "号码分布课").put("summary", "免费课程").put("content", "第一课：看分区分布。").put("priceCoins", 0)
        signIn(reader)
        val course = Robolectric.buildActivity(NativeLearningDetailActivity::class.java,
            NativeLearningDetailActivity.intent(app, id)).setup().get()
        course.tap("收藏")
        until("the favourite") { course.texts().contains("已收藏") }
        // The favourite's stored pair keeps its payload second, and that payload must name this
        // product's id.
        assertEquals(id, server.state.ai.favorites.values.single().second.getJSONObject("payload").getLong("productId"))
    }

    @Test fun aPaidCourseIsUnlockedWithCoins() {
        val id = server.state.newId("learning-product")
        server.state.admin.products[id] = JSONObject().put("id", id).put("productType", "text_course").put("status", "approved")
            .put("title", "冷热号进阶课").put("summary", "付费课程").put("content", "第一课：冷号回补要看遗漏分布。").put("priceCoins", 6)
        server.state.reco.coins[reader.id] = 6
        signIn(reader)
        val course = Robolectric.buildActivity(NativeLearningDetailActivity::class.java,
            NativeLearningDetailActivity.intent(app, id)).setup().get()
        course.tap("解锁 6 彩币")
        course.tap("确认解锁")
        until("the unlocked course") { course.texts().any { it.contains("冷号回补要看遗漏分布") } }
        // A price of 6 against a balance of 6 leaves exactly 0.
        assertEquals(0, server.state.reco.coins[reader.id])
    }

    @Test fun aVideoCourseSwitchesToTheChosenQuality() {
        val id = server.state.newId("learning-product")
        server.state.admin.products[id] = JSONObject().put("id", id).put("productType", "video_course").put("status", "approved")
            .put("title", "走势视频课").put("mediaUrl", "http://127.0.0.1:9/course.mp4").put("priceCoins", 0)
        signIn(reader)
        val course = Robolectric.buildActivity(NativeLearningDetailActivity::class.java,
            NativeLearningDetailActivity.intent(app, id)).setup().get()
        // player and currentQuality are read straight off the activity.
        until("the player") { course.player?.currentMediaItem != null }
        course.tap("高清")
        until("the quality choices") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        // Item 1 of the quality list is expected to be sd. The chosen quality is then added to the
        // media URL as a quality query parameter.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        until("the switch") { course.currentQuality == "sd" }
        assertEquals("http://127.0.0.1:9/course.mp4?quality=sd", course.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test fun aRecommendationCardIsCopiedAndOfferedToWeChat() {
        val row = published("分享用推荐")
        signIn(reader)
        val center = Robolectric.buildActivity(NativeRecommendationActivity::class.java,
            NativeRecommendationActivity.intent(app, "manual-recommend")).setup().get()
        until("the list") { center.texts().contains("分享用推荐") }
        center.tap("复制卡片")
        // The copied card text must contain a share link ending in this row's id.
        until("the copied card") { clipboard()?.contains("https://app.example/s/m/${row.id}") == true }

        generateSequence<View>(center.find("分享用推荐")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        center.tap("转发")
        until("the share sheet") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        until("the outbound choices") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        center.tap("同意并继续")
        // The real WeChat OpenSDK finds no WeChat on this device.
        until("the WeChat answer") { ShadowToast.getTextOfLatestToast() == "请先安装微信" }
    }

    @Test fun anAdminArchivesARecommendationAndSavesAPricingPolicy() {
        val row = published("待归档推荐")
        signIn(server.state.createUser("13900000000", "password1", "平台管理员", "system_admin"))
        val manage = center().enter("推荐管理", NativeRecommendationManagementActivity::class.java)
        until("the admin list") { manage.texts().contains("已加载1条推荐") }
        // Clicking the row's checkbox selects it, which the archive button's count then shows as
        // 1.
        manage.views().filterIsInstance<CheckBox>().first { it.text == "选择 #${row.id}" }.performClick()
        manage.tap("归档所选推荐（1）")
        // The reason must be 2 to 500 characters long, as its label states.
        manage.field("归档原因（2至500字）").setText("内容重复")
        manage.tap("确认归档")
        // An archived row drops out of the default list, leaving it empty.
        until("the archive") { row.archived && manage.texts().contains("没有符合条件的记录") }

        // The same management activity is reached through a different entry of a fresh center.
        val pricing = center().enter("AI收费策略", NativeRecommendationManagementActivity::class.java)
        pricing.tap("新增收费策略")
        pricing.field("收费彩币（0至100000整数）").setText("8")
        pricing.tap("保存")
        until("the policy") { pricing.texts().any { it.startsWith("8彩币 · 已启用") } }
        // single confirms that saving added exactly one policy, with the typed price.
        assertEquals(8, server.state.reco.policies.single().getInt("priceCoins"))
    }

    @Test fun anAdminRestoresAnArchivedRecommendation() {
        // The row starts archived, so the default list is empty until 查看已归档 is checked and the
        // list refreshed.
        val row = published("已归档推荐").apply { archived = true }
        signIn(server.state.createUser("13900000000", "password1", "平台管理员", "system_admin"))
        val manage = Robolectric.buildActivity(NativeRecommendationManagementActivity::class.java).setup().get()
        until("the admin list") { manage.texts().contains("没有符合条件的记录") }
        manage.views().filterIsInstance<CheckBox>().first { it.text == "查看已归档" }.isChecked = true
        manage.tap("查询并刷新")
        manage.tap("查看票面与操作")
        manage.tap("恢复推荐")
        manage.tap("确认恢复")
        until("the restore") { !row.archived && manage.texts().contains("没有符合条件的记录") }
    }

    /**
     * Returns the text of the first clip item, or null before anything is copied, which the waits
     * above rely on.
     */
    private fun clipboard() = (app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()
}
