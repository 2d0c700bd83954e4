/*
 * Exercises the governance, help-center and restricted-account pages through their real activities
 * and dialogs, while the test reads and changes the server's in-memory state directly. Each test
 * signs in through the shared console, opens a page with open, taps labels, fills dialog fields by
 * hint, then waits for toasts or server records. Decisions on cases are made with
 * decideGovernanceCase rather than through the UI, so the affected account sees a decided case
 * without a reviewer step. The console is shut down after every test.
 */
package com.elvozo.app.chat.ui

import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import com.elvozo.app.nativeapp.admin.check
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.app.nativeapp.admin.type
import com.elvozo.server.GovernanceCase
import com.elvozo.server.decideGovernanceCase
import com.elvozo.server.governance
import com.elvozo.server.helpRequests
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Governance reports, cases and appeals; the help center and the restricted-account appeal (PAGES-07, -08, -09; LOGIN-05, -06). */
@RunWith(RobolectricTestRunner::class)
class GovernanceHelpTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own console and
     * server.
     */
    private val console = pagesConsole()
    private val state = console.server.state

    @After fun tearDown() = console.shutdown()

    @Test fun reportedAccountSeesTheDecidedCaseAndAppealsIt() {
        val reporter = console.user("13800000061", "甲"); val target = console.user("13800000062", "乙")
        console.signIn(reporter)
        val page = open(Intent(console.app, NativeGovernanceActivity::class.java))
        console.tap(page, "提交举报")
        // Pressing the positive button on the empty form must be refused: no case exists
        // afterwards, and latestDialog still returns the same form for the fields typed next.
        latestDialog().press()
        assertTrue(state.governance.cases.isEmpty())
        latestDialog().type("彩枢号或群号", target.id.toString())
        latestDialog().type("标题", "冒充客服")
        latestDialog().type("说明", "私聊索要验证码")
        latestDialog().press()
        console.until("report saved") { console.toasts().contains("举报已进入人工处理") }
        console.tap(page, "我的举报")
        console.shows(page, "待人工处理 · 冒充客服")
        // single() also asserts that the report created exactly one case. The restrict decision
        // then applies to the target account, which signs in next.
        state.decideGovernanceCase(state.governance.cases.keys.single(), "restrict", "核实冒充客服")
        console.signIn(target)
        val own = open(Intent(console.app, NativeGovernanceActivity::class.java))
        console.tap(own, "我的处置")
        console.tap(own, "乙 · 限制中")
        console.tap(own, "提交申诉")
        latestDialog().type("申诉说明", "账号被盗用")
        latestDialog().press()
        console.until("appeal") { state.governance.appeals.isNotEmpty() }
        assertEquals("账号被盗用", state.governance.appeals.values.single().text)
        console.until("appeal opened") { console.toasts().contains("申诉已提交，等待独立人工复核") }
        console.shows(own, "补充说明")
    }

    @Test fun helpRequestNeedsConsentAndTakesAFollowUp() {
        console.signIn(console.user("13800000063", "丙"))
        val page = open(NativeHelpCenterActivity.intent(console.app))
        console.tap(page, "提交新的申请")
        latestDialog().type("申请标题", "出票后未收到票图")
        latestDialog().type("问题说明与希望平台协助的事项", "昨晚付款后店主未回复")
        latestDialog().press()
        // The first press without the consent box ticked is refused with a toast naming the
        // consent, and the dialog stays open for the checkbox.
        assertTrue(console.toasts().last().contains("请确认仅提交你选择的内容"))
        latestDialog().check("只提交我选择的说明与证据给平台处理")
        latestDialog().press()
        console.until("request saved") { console.toasts().contains("帮助申请已提交") }
        console.tap(page, "待受理 · 出票后未收到票图")
        console.tap(page, "补充说明")
        latestDialog().type("说明内容", "店主电话也打不通")
        latestDialog().check("仅将这段说明提交给平台处理")
        latestDialog().press()
        console.shows(page, "店主电话也打不通")
        // Expecting 2 after one creation and one follow-up checks that the follow-up updated the
        // stored request. single() would also fail if a second request had been added.
        assertEquals(2L, state.helpRequests.values.single().version)
    }

    @Test fun restrictedAccountAppealsAfterItsPasswordCheck() {
        // The restricted status is set on the server user and no session is created, so the page
        // must authenticate by phone and password itself.
        val user = console.user("13800000064", "己").also { it.status = "restricted" }
        val page = open(Intent(console.app, NativeRestrictedAppealActivity::class.java))
        // A lambda, so each call reads the view tree again once the page has built its form.
        val views = { page.window.decorView.tree().filterIsInstance<EditText>().toList() }
        console.until("form") { views().size == 2 }
        views()[0].setText("13800000064"); views()[1].setText("wrong-password")
        console.tap(page, "验证并进入账号申诉")
        // A wrong password must be refused with a toast before the valid attempt below.
        console.until("refused") { console.toasts().any { it.contains("手机号或密码不正确") } }
        views()[0].setText("13800000064"); views()[1].setText("password-13800000064")
        console.tap(page, "验证并进入账号申诉")
        console.tap(page, "提交新的申请")
        latestDialog().type("申请标题", "账号被误封")
        latestDialog().type("问题说明与希望平台协助的事项", "本人未发送违规内容")
        latestDialog().check("只提交我选择的说明与证据给平台处理")
        latestDialog().press()
        console.shows(page, "待受理 · 账号被误封")
        // The request belongs to the restricted account even though signIn was never called for
        // it, so the identity comes from the password check.
        assertEquals(user.id, state.helpRequests.values.single().requesterId)
    }

    @Test fun restrictedAccountSeesItsCaseAfterThePasswordCheckAndAppeals() {
        val user = console.user("13800000065", "庚").also { it.status = "restricted" }
        // Builds the case directly in server state, with the restricted user as the reported
        // target, and bypasses the report flow. Deciding it gives the page a restricted case to
        // show.
        val case = GovernanceCase(state.newId("governance-case"), 1L, 2L, JSONObject().put("type", "user").put("id", user.id).put("name", "庚").put("number", "${user.id}"),
            "fraud", "冒充客服", "说明", state.now()).also { state.governance.cases[it.id] = it }
        state.decideGovernanceCase(case.id, "restrict", "核实冒充客服")
        val page = open(Intent(console.app, NativeRestrictedGovernanceActivity::class.java))
        console.until("form") { page.window.decorView.tree().any { it is Spinner } }
        (page.window.decorView.tree().first { it is Spinner } as Spinner).setSelection(1)
        val fields = page.window.decorView.tree().filterIsInstance<EditText>().toList()
        fields[0].setText("13800000065"); fields[1].setText("password-13800000065")
        console.tap(page, "验证并查看处置")
        console.tap(page, "我的处置")
        console.tap(page, "庚 · 限制中")
        console.tap(page, "提交申诉")
        latestDialog().type("申诉说明", "已找回账号")
        latestDialog().press()
        // appealId being set on the case object shows the appeal was linked to this case and not
        // only stored.
        console.until("appeal") { case.appealId != null }
    }

    @Test fun restrictedPagesCloseWhenTheAccountChangesWhilePaused() {
        // Each restricted page is paused while the console signs in a different new account. On
        // resume the page must be finishing, so neither page keeps serving another account.
        listOf(NativeRestrictedAppealActivity::class.java to "13800000067", NativeRestrictedGovernanceActivity::class.java to "13800000068").forEach { (type, phone) ->
            val page = Robolectric.buildActivity(type, Intent(console.app, type)).setup()
            page.pause()
            console.signIn(console.user(phone, phone.takeLast(2)))
            page.resume()
            assertTrue(type.simpleName, page.get().isFinishing)
        }
    }

    @Test fun reviewerClaimsACaseAndDecidesItWithAPublicReason() {
        val target = console.user("13800000066", "辛")
        val case = GovernanceCase(state.newId("governance-case"), 1L, 2L, JSONObject().put("type", "user").put("id", target.id).put("name", "辛").put("number", "${target.id}"),
            "contact", "站外引流", "说明", state.now()).also { state.governance.cases[it.id] = it }
        // The reviewer signs in with the system_admin role, which this test relies on to reach
        // case review.
        console.signIn(console.user("13900000066", "审核员", "system_admin"))
        val page = open(Intent(console.app, NativeGovernanceActivity::class.java))
        console.tap(page, "案件审核")
        console.tap(page, "认领")
        console.tap(page, "提交人工决定")
        // The first press with no public reason must not decide the case. The case stays
        // processing after the claim, and the same dialog then takes the reason.
        latestDialog().press()
        assertEquals("processing", case.status)
        latestDialog().type("给受影响者的公开理由", "多次发送站外联系方式")
        latestDialog().press()
        console.until("decided") { case.status == "decided" }
        // The test never picks a decision, so restrict is the value the dialog submits on its own.
        assertEquals("restrict", case.decision)
    }
}
