/*
 * Robolectric tests for the staff records, staff evaluation and customer insight screens, run
 * against an in-process server state that each test instance builds fresh. The fields create an
 * owner, a customer, a store and a direct conversation between them, which is registered in state
 * by hand, and say appends messages to that conversation without going through the app. Each test
 * seeds messages or staff, signs the owner in, opens a screen, and checks both the visible text
 * and the stored state. Empty or unchanged dialog input is expected to be refused with a toast,
 * and the test then fills in the same dialog.
 */
package com.elvozo.app.chat.ui

import android.widget.EditText
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.app.nativeapp.admin.type
import com.elvozo.server.ChatConversation
import com.elvozo.server.ChatMessage
import com.elvozo.server.chat
import com.elvozo.server.pages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Staff message records and recall policy, staff evaluations, customer insights (PAGES-14, -15, -16). */
@RunWith(RobolectricTestRunner::class)
class StaffPagesTest {
    private val console = pagesConsole()
    private val state = console.server.state
    private val owner = console.user("13800000051", "店主")
    private val customer = console.user("13800000052", "客户")
    private val store = state.createStore(owner.id, "四号店")
    /**
     * Built by hand instead of through a helper: the apply block adds both users as members, ties
     * the conversation to the store and the customer, and registers it in state.chat.conversations
     * under its own id.
     */
    private val conv = ChatConversation(state.newId("conversation"), "direct", "", state.now()).apply {
        members += listOf(owner.id, customer.id); storeId = store.id; customerUserId = customer.id
        state.chat.conversations[id] = this
    }

    @After fun tearDown() = console.shutdown()

    /**
     * Builds a text message with a fresh id, a string made of "c" and the current state time, and
     * a timestamp of state.now(). It appends the message to state and returns it, so a test can
     * refer to its id.
     */
    private fun say(sender: Long, text: String) = ChatMessage(state.newId("message"), conv.id, sender, "text", text, "c${state.now()}", null, state.now())
        .also { state.chat.messages += it }

    @Test fun recallWindowIsSavedAndAStaffMessageOpensAsEvidence() {
        val sent = say(owner.id, "已出票，请核对票面")
        // A customer message is added so the records page holds a non-staff message too; only the
        // owner's message is later opened as evidence.
        say(customer.id, "客户的话不是工作记录")
        console.signIn(owner)
        val page = open(NativeStaffRecordsActivity.intent(console.app, store.id))
        // 120 seconds is the policy shown before anything is saved.
        console.shows(page, "店员撤回：120 秒内")
        // The lambda looks the field up again on every call, matching it by content description,
        // instead of holding one reference.
        val seconds = { page.window.decorView.tree().filterIsInstance<EditText>().first { it.contentDescription == "店员撤回时限（0—600秒）" } }
        // 700 lies outside the range named in the field's description; the test saves it, then 30,
        // and only checks that 30 ends up shown and stored.
        seconds().setText("700")
        console.tap(page, "保存撤回时限")
        seconds().setText("30")
        console.tap(page, "保存撤回时限")
        console.shows(page, "店员撤回：30 秒内")
        // recordPolicies maps a store id to a pair whose second value is the recall window in
        // seconds.
        assertEquals(30, state.pages.recordPolicies[store.id]!!.second)
        console.tap(page, "查看存证 ${sent.id}")
        val evidence = open(shadowOf(page).nextStartedActivity)
        console.shows(evidence, "工作消息 ${sent.id}")
    }

    @Test fun generatedEvaluationNeedsAReasonToBeConfirmed() {
        val staff = console.user("13800000053", "店员")
        // Seeding a staff member gives the evaluation generator someone to evaluate.
        state.pages.staff[store.id] = mutableSetOf(staff.id)
        console.signIn(owner)
        val page = open(NativeStaffEvaluationsActivity.intent(console.app, store.id))
        console.tap(page, "生成指定期间评价")
        latestDialog().press()
        console.shows(page, "店员 · 待人工确认")
        console.tap(page, "人工确认与说明")
        // Confirming without a reason must produce a toast about the empty explanation and leave
        // the dialog open, so it can be typed into next.
        latestDialog().press()
        assertTrue(console.toasts().last().contains("说明为空"))
        latestDialog().type("理由（必须填写）", "接待记录属实")
        latestDialog().press()
        console.shows(page, "店员 · 已人工确认")
        // single() also requires that exactly one evaluation exists; the reason is stored under
        // ownerDecision.
        assertEquals("接待记录属实", state.pages.evaluations.values.single().getJSONObject("ownerDecision").getString("reason"))
    }

    @Test fun statedPreferenceIsSuggestedAndConfirmedIntoTheSummary() {
        // Only the first of these two customer messages states a preference; the test expects
        // exactly one accepted entry, holding that first text.
        say(customer.id, "我喜欢机选号码")
        say(customer.id, "好的")
        console.signIn(owner)
        val page = open(NativeCustomerInsightsActivity.intent(console.app, store.id, customer.id))
        console.tap(page, "校正人工备注与标签")
        // Pressing the notes dialog without changes must give a not-modified toast; the dialog is
        // then dismissed by hand.
        latestDialog().press()
        assertTrue(console.toasts().last().contains("资料未修改"))
        latestDialog().dismiss()
        console.tap(page, "整理最新交流")
        console.tap(page, "确认或校正这条建议")
        latestDialog().press()
        // Insights are keyed by "storeId:customerId"; accepting the suggestion is asynchronous, so
        // the test polls until one accepted entry exists.
        console.until("accepted") { state.pages.insights["${store.id}:${customer.id}"]?.accepted?.size == 1 }
        assertEquals("我喜欢机选号码", state.pages.insights["${store.id}:${customer.id}"]!!.accepted.values.single().getString("value"))
        console.shows(page, "我喜欢机选号码")
    }
}
