/*
 * Robolectric tests that drive the service-task and workforce screens against the in-process
 * server that pagesConsole provides, then check that server's state directly. JUnit makes a new
 * instance for each test method, so the console, the owner and the store in the fields are fresh
 * for each test, and tearDown shuts the console down afterwards. Each test first seeds users or
 * tickets straight into state, then signs a user in before opening a screen, because the screens
 * act as whoever is signed in. Dialog steps follow one pattern: press, then type into the same
 * latest dialog, then press again.
 */
package com.elvozo.app.chat.ui

import android.widget.Spinner
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.type
import com.elvozo.app.nativeapp.admin.views
import com.elvozo.server.createStoreConversation
import com.elvozo.server.ServiceTicket
import com.elvozo.server.chat
import com.elvozo.server.pages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Service todos and alerts, the service ticket, workforce duty and handoff (PAGES-10, -11, -12). */
@RunWith(RobolectricTestRunner::class)
class ServiceWorkTest {
    /**
     * Built once per test instance; state is that console's server state, which the tests both
     * seed and assert on.
     */
    private val console = pagesConsole()
    private val state = console.server.state
    private val owner = console.user("13800000041", "店主")
    /**
     * The store is created directly in state and owned by owner, so no screen is needed to set it
     * up.
     */
    private val store = state.createStore(owner.id, "二号店")

    @After fun tearDown() = console.shutdown()

    @Test fun registeredTodoIsReceivedFromItsTicketAndItsAlertAcknowledged() {
        val customer = console.user("13800000042", "客户")
        val conv = state.createStoreConversation(store, customer.id)
        console.signIn(owner)
        val tasks = open(NativeServiceTasksActivity.intent(console.app, cid = conv.id))
        console.tap(tasks, "手动登记待办")
        // Pressing the empty dialog must create nothing: the next assertion requires the ticket
        // map to still be empty, and the same dialog stays open for typing.
        latestDialog().press()
        assertTrue(state.chat.tickets.isEmpty())
        latestDialog().type("事项说明", "代购双色球十注")
        latestDialog().press()
        console.tap(tasks, "待接待 · 代购双色球十注")
        // nextStartedActivity is the intent that the tap on the row started; open builds that
        // activity.
        val ticket = open(shadowOf(tasks).nextStartedActivity)
        console.tap(ticket, "接待此事项")
        console.shows(ticket, "已接手")
        // single() also requires that exactly one ticket exists.
        assertEquals(owner.id, state.chat.tickets.values.single().assignedTo)
        // The same store opened in inbox mode is expected to count one unacknowledged alert, and
        // acknowledging it must bring the count to zero.
        val inbox = open(NativeServiceTasksActivity.intent(console.app, storeId = store.id, inbox = true))
        console.shows(inbox, "未查看提醒 1 项")
        console.tap(inbox, "我已看到提醒")
        console.shows(inbox, "未查看提醒 0 项")
    }

    @Test fun dutyIsDeclaredAndAHandoffIsAcceptedByTheColleague() {
        val colleague = console.user("13800000043", "店员")
        // The colleague is seeded as staff and on duty, so the handoff has someone to go to; the
        // Triple holds a status string, the current state time and an empty string.
        state.pages.staff[store.id] = mutableSetOf(colleague.id)
        state.pages.duty[store.id] = linkedMapOf(colleague.id to Triple("on_duty", state.now(), ""))
        // The ticket is put straight into state, already assigned to the owner with status
        // "assigned"; the values 1L and 2L are passed as they stand.
        val ticket = ServiceTicket(state.newId("ticket"), 1L, store.id, 2L, "核对收款").apply { assignedTo = owner.id; status = "assigned" }
        state.chat.tickets[ticket.id] = ticket
        console.signIn(owner)
        val page = open(NativeWorkforceActivity.intent(console.app, store.id))
        console.tap(page, "设置我的值班状态")
        // Selects the spinner's second entry (index 1), after which the page is expected to show
        // the resting status.
        latestDialog().views().filterIsInstance<Spinner>().first().setSelection(1)
        latestDialog().press()
        console.shows(page, "我的接待状态：暂时休息")
        console.tap(page, "转交给在岗同事")
        latestDialog().press()
        // The proposal is asynchronous, so the test polls the ticket's handoff JSON until its
        // status is pending_confirmation before switching users.
        console.until("handoff proposed") { ticket.handoff.optString("status") == "pending_confirmation" }
        console.signIn(colleague)
        val other = open(NativeWorkforceActivity.intent(console.app, store.id))
        console.tap(other, "确认接手")
        console.shows(other, "人工核对处理进度")
        // This reads the same ticket object held in state, so confirming the handoff changed that
        // object in place.
        assertEquals(colleague.id, ticket.assignedTo)
    }
}
