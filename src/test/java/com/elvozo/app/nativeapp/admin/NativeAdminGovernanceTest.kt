/*
 * Exercises the console's governance screens. Each test signs an admin in, seeds a pending item
 * into the server state where one is needed, acts on it through the screen's dialog, and polls the
 * stored record until the new status or setting appears. The review helper serves the screens
 * whose handling dialog shares a status choice and a note field. state is a shortcut to the
 * console's server state, used both for seeding and for the assertions.
 */
package com.elvozo.app.nativeapp.admin

import com.elvozo.server.RecoCase
import com.elvozo.server.admin
import com.elvozo.server.fileAdminItem
import com.elvozo.server.reco
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The console's governance screens: moderation, violations, feedback, data requests, permission applications, social settings, pricing (ADMIN-17..21). */
@RunWith(RobolectricTestRunner::class)
class NativeAdminGovernanceTest {
    private val console = AdminConsole()
    private val state = console.server.state

    @After fun tearDown() = console.shutdown()

    /** Opens [section], shows [shown], reviews its one item with [action] as [status]. */
    private fun review(section: String, shown: String, action: String, status: String) {
        val activity = console.start()
        console.tap(activity, section)
        console.shows(activity, shown)
        console.tap(activity, action)
        // The dialog is located by its note field; the status label chosen here maps to the stored
        // status, so 已解决 becomes resolved.
        console.dialogWith("处理说明").apply { choose("处理状态", status); type("处理说明", "已核实处理") }.press()
    }

    @Test fun reviewsAPendingCaseAndSavesTheModerationRules() {
        console.signInAdmin()
        val author = console.user("13800000011", "甲")
        // The application's id 1 is the target that the case below points at, which links the case
        // to this author's application.
        state.reco.applications[author.id] = JSONObject().put("id", 1).put("experience", "三年双色球走势分析经验").put("status", "pending")
        val case = RecoCase(state.newId("reco-case"), "publisher_application", 1, author.id, "发布者资格申请", state.now())
        state.reco.cases[case.id] = case
        val activity = console.start()
        console.tap(activity, "内容审核")
        console.tap(activity, "审核", card = "发布者资格申请 · 甲")
        // The dialog is pressed with the opinion left empty, which the label allows for an
        // approval; approving the case also updates the linked application.
        console.dialogWith("审核意见（不通过时必填）").press()
        console.until("case approved") { case.decision == "approved" }
        assertEquals("approved", state.reco.applications[author.id]!!.getString("status"))
        // Waits for the review to finish so the rules button is not tapped while the screen is
        // still busy.
        console.until("review done") { !activity.busy }
        console.tap(activity, "修改审核规则")
        latestDialog().apply { check("首次发布先人工审核") }.press()
        console.until("rules saved") { state.admin.moderationSettings.getBoolean("reviewFirstPublication") }
    }

    @Test fun registersAViolationAndConfirmsIt() {
        console.signInAdmin()
        val user = console.user("13800000012", "乙")
        val activity = console.start()
        console.tap(activity, "违规处理")
        console.tap(activity, "登记违规")
        // The user is named by their numeric id, and severity 3 lies inside the 1 to 5 range.
        console.dialogWith("违规说明").apply { type("用户编号", "${user.id}"); type("严重程度（1～5）", "3"); type("违规说明", "公开推荐中留联系方式") }.press()
        console.until("registered") { state.admin.violations.size == 1 }
        console.tap(activity, "处理违规")
        console.dialogWith("处理说明").apply { choose("处理状态", "确认违规"); type("处理说明", "已核实") }.press()
        // Choosing 确认违规 stores the status confirmed.
        console.until("confirmed") { state.admin.violations.values.single().getString("status") == "confirmed" }
    }

    @Test fun resolvesUserFeedback() {
        console.signInAdmin()
        state.fileAdminItem(state.admin.userFeedback, console.user("13800000013", "丙").id, JSONObject().put("content", "聊天图片发送失败"))
        review("用户反馈", "聊天图片发送失败", "处理反馈", "已解决")
        console.until("resolved") { state.admin.userFeedback.values.single().getString("status") == "resolved" }
    }

    @Test fun completesADataRequest() {
        console.signInAdmin()
        state.fileAdminItem(state.admin.dataRequests, console.user("13800000014", "丁").id, JSONObject().put("kind", "export"))
        // The stored kind export is displayed as 数据导出.
        review("数据申请", "申请类型：数据导出", "处理申请", "已完成")
        console.until("completed") { state.admin.dataRequests.values.single().getString("status") == "completed" }
    }

    @Test fun approvingAPermissionApplicationGrantsThePermission() {
        console.signInAdmin()
        val user = console.user("13800000015", "戊")
        state.fileAdminItem(state.admin.permissionApplications, user.id, JSONObject().put("permissionKey", "recommendation.publish").put("reason", "门店需要发布推荐"))
        // The key recommendation.publish is shown under a readable name, and approval must also
        // add it to the user's profile permissions.
        review("权限申请", "申请权限：发布推荐", "审批申请", "通过")
        console.until("granted") { state.admin.permissionApplications.values.single().getString("status") == "approved" }
        assertTrue("recommendation.publish" in state.admin.profile(user).permissions!!)
    }

    @Test fun savesTheSocialSettings() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "社交设置")
        console.tap(activity, "修改社交设置")
        console.dialogWith("群成员上限").apply { type("群成员上限", "200") }.press()
        console.until("saved") { state.admin.socialSettings.getLong("groupMemberLimit") == 200L }
    }

    @Test fun pricesAFeatureWithATermPrice() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "功能定价")
        console.tap(activity, "设置价格", card = "基础聊天")
        // The one-month coin field is left empty, so the list line below shows 0 coins; the
        // one-month price is stored under the key 30.
        console.dialogWith("单次积分").apply { type("单次积分", "5"); type("单次彩币", "1"); type("每日免费次数", "3"); type("1个月 · 积分", "100") }.press()
        // The 基础聊天 card is stored under chat.basic.
        console.until("priced") { state.admin.pricing["chat.basic"]?.getLong("pricePoints") == 5L }
        assertEquals(100L, state.admin.pricing["chat.basic"]!!.getJSONObject("durationPrices").getJSONObject("30").getLong("points"))
        console.shows(activity, "1个月：100积分／0彩币")
    }
}
