/*
 * Shows a store's duty roster with its open reception tickets, and lets the current user set their
 * own duty state and act on tickets by receiving them or by proposing, accepting, declining,
 * withdrawing, taking over or verifying handoffs. The reload method fetches the roster and the
 * tickets in one read call and keeps the roster in the workforce field, which render, name,
 * chooseState and propose then read. Every mutating action runs inside write, sends an operation
 * id, and checks the server response with require before it returns the success message. While the
 * panel is active, repository reception events trigger reload.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.ChatRepository
import com.elvozo.app.chat.data.StoreReceptionData
import com.elvozo.app.chat.data.StoreReceptionTicket
import com.elvozo.app.chat.net.AuthStore

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

class NativeWorkforceActivity : NativePrivatePanelActivity() {
    /**
     * Stays 0 when the extra is missing, and reload then shows an error instead of fetching.
     */
    private var storeId = 0L
    /**
     * 0 means no conversation filter: tickets are listed for the whole store and any reception
     * event reloads.
     */
    private var cid = 0L
    private var workforce: NativeWorkforce? = null
    // Keeps the same operation id for a ticket until receiving succeeds, so retries are not duplicated.
    private val receiveOperations = mutableMapOf<Long, String>()
    /**
     * Supplies the operationId for handoff, takeover and verify calls, derived from the action
     * name, ticket id, version and request body.
     */
    private val operations = NativeTaskOperationBook()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra("store_id", 0)
        cid = intent.getLongExtra("conversation_id", 0)
        page("值班与接待交接")
        scope.launch {
            // With cid 0 every StoreReceptionChanged event reloads; otherwise only events for this
            // conversation do, and only while isPanelActive() is true.
            ChatGraph.repo.events.collect { event ->
                if (isPanelActive() && event is ChatRepository.Event.StoreReceptionChanged &&
                    (cid == 0L || event.conversationId == cid)
                ) reload()
            }
        }
    }

    override fun reload() {
        if (storeId <= 0) {
            body.removeAllViews()
            body.addView(label("没有有效门店编号，请从授权门店进入"))
            return
        }
        // Cleared before loading, so during the fetch name() falls back to "账号 <id>" or "未分配" and
        // the pickers see an empty roster.
        workforce = null
        read({
            val w = NativeServiceData.workforce(objectCall("/api/business/stores/$storeId/workforce") as JSONObject, storeId)
            // The conversation endpoint's tickets are used as returned, while the store-wide list
            // drops terminal statuses; for example a "closed" ticket is hidden and a "pending" one
            // is kept.
            val tickets = if (cid > 0) {
                ChatGraph.api.getStoreReception(cid).tickets
            } else {
                val root = objectCall("/api/business/store-operations/tickets?storeId=$storeId") as JSONObject
                NativeServiceData.objects(NativeServiceData.arrayValue(root.opt("tickets"))).map(StoreReceptionData::ticket)
                    .filter { it.status !in setOf("completed", "cancelled", "ignored", "refunded", "closed", "rejected") }
            }
            w to tickets
        }) { (state, tickets) -> workforce = state; render(state, tickets) }
    }

    private fun render(workforce: NativeWorkforce, tickets: List<StoreReceptionTicket>) {
        // The value is null when the current user is not on the roster, and the status line then
        // reads as not yet declared.
        val me = workforce.people.find { it.userId == AuthStore.userId() }
        card().also { c ->
            c.addView(label("我的接待状态：${if (me?.declaredAt == null) "尚未声明值班" else NativeServiceData.states[me.state]}", 17f))
            c.addView(label("在线不等于值班，离岗事项仍需确认交接。", 16f))
            me?.autoReply?.takeIf { it.isNotBlank() }?.let { c.addView(label("状态回复：$it", 13f)) }
            if (workforce.canSetOwnDuty) c.addView(primaryButton("设置我的值班状态") { chooseState() })
        }
        card().also { c ->
            c.addView(label("门店当前值班", 16f))
            workforce.people.forEach {
                val name = it.displayName.ifBlank { "账号 ${it.userId}" }
                val state = if (it.declaredAt == null) "尚未声明值班" else NativeServiceData.states[it.state]
                val next = if (it.available) " · 可接待" else " · 暂不接新客户"
                c.addView(label("$name · $state$next", 13f))
            }
        }
        // A placeholder card appears only when the list is empty; otherwise one card is built per
        // ticket.
        if (tickets.isEmpty()) card().addView(label("暂无可查看的未办事项"))
        tickets.forEach { ticket ->
            val h = ticket.handoff
            val caps = ticket.capabilities
            card().also { c ->
                c.addView(label("${ticket.statusLabel} · ${ticket.ownerLabel(AuthStore.userId())}", 16f))
                c.addView(label(ticket.summary))
                // While a handoff awaits confirmation the ticket stays with its current assignee;
                // each button appears only if its capability is granted, and each passes the
                // ticket's version.
                if (h?.status == "pending_confirmation") {
                    val from = name(ticket.assignedTo)
                    val to = name(h.targetUserId)
                    val state = NativeServiceData.handling[h.handlingState]
                    c.addView(label("等待 $to 确认接手；当前仍由 $from 负责\n$state\n${h.note}", 13f))
                    if (caps.can("canAcceptHandoff")) c.addView(primaryButton("确认接手") { decide(ticket, "accept", ticket.version) })
                    if (caps.can("canDeclineHandoff")) c.addView(button("暂不接手") { decline(ticket, ticket.version) })
                    if (caps.can("canWithdrawHandoff")) c.addView(button("撤回转交") { decide(ticket, "withdraw", ticket.version) })
                }
                // This check is independent of the pending block, so a ticket can show both sets
                // of controls.
                if (h?.verificationRequired == true) {
                    c.addView(label("进度尚未核实，请先核对是否已出票，避免重复处理。", 13f))
                    if (caps.can("canVerifyHandoffProgress")) c.addView(button("人工核对处理进度") { verify(ticket) })
                }
                // Receiving is gated by the ticket's own canReceive field; the other actions come
                // from its capabilities.
                if (ticket.canReceive) c.addView(primaryButton("接待并回复") { receive(ticket) })
                if (caps.can("canTakeOver")) c.addView(button("接手同事事项并核对") { takeOver(ticket) })
                if (caps.can("canProposeHandoff")) c.addView(button("转交给在岗同事") { propose(ticket) })
                c.addView(button("打开事项与凭证") {
                    startActivity(NativeServiceTicketActivity.intent(this, ticket.id))
                })
            }
        }
    }

    /**
     * Falls back to "账号 <uid>" when the uid is unknown or its display name is blank, and to "未分配"
     * for a null uid; for example uid 42 off the roster gives "账号 42".
     */
    private fun name(uid: Long?) = workforce?.people?.find { uid != null && it.userId == uid }?.displayName
        ?.takeIf { it.isNotBlank() } ?: uid?.let { "账号 $it" } ?: "未分配"

    private fun chooseState() {
        val layout = form()
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@NativeWorkforceActivity, android.R.layout.simple_spinner_dropdown_item, NativeServiceData.states.values.toList())
            // indexOf gives -1 when the user or state is missing, and coerceAtLeast(0) then
            // selects the first entry; adapter and index both follow the states map's iteration
            // order.
            setSelection(NativeServiceData.states.keys.indexOf(workforce?.people?.find { it.userId == AuthStore.userId() }?.state).coerceAtLeast(0))
        }
        layout.addView(spinner)
        val note = field(layout, "状态说明（可选）", max = 500)
        confirm("设置接待状态", layout, "确认状态") {
            // Maps the selected position back to a state key through the same map order the
            // adapter used.
            val next = NativeServiceData.states.keys.elementAt(spinner.selectedItemPosition)
            write {
                val value = objectCall("/api/business/stores/$storeId/workforce/me", "PATCH", JSONObject().put("state", next).put("note", note.text.toString())) as JSONObject
                val saved = NativeServiceData.person(NativeServiceData.objectValue(value.opt("person")))
                // The server must echo the requested state and a non-negative unfinishedCount;
                // otherwise require throws inside the write block.
                require(saved.state == next); require(NativeServiceData.integer(value, "unfinishedCount") >= 0)
                if (NativeServiceData.flag(value, "handoffRequired")) "状态已更新，还有 ${NativeServiceData.integer(value, "unfinishedCount")} 项未办事项，请确认交接"
                else "值班状态已更新"
            }
        }
    }

    private fun propose(ticket: StoreReceptionTicket) {
        // Offers available colleagues other than the current assignee; when the ticket is
        // unassigned, every available person is offered.
        val targets = workforce?.people.orEmpty().filter {
            it.available && (ticket.assignedTo == null || it.userId != ticket.assignedTo)
        }
        if (targets.isEmpty()) { toast("暂无其他具备接待资格的在岗同事"); return }
        val layout = form()
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@NativeWorkforceActivity, android.R.layout.simple_spinner_dropdown_item, targets.map { it.displayName.ifBlank { "账号 ${it.userId}" } })
        }
        layout.addView(spinner)
        val status = Spinner(this).apply {
            adapter = ArrayAdapter(this@NativeWorkforceActivity, android.R.layout.simple_spinner_dropdown_item, NativeServiceData.handling.values.toList())
            // Preselects the third handling state by position in the handling map.
            setSelection(2)
        }
        layout.addView(status)
        val note = field(layout, "交接说明（不确定时请注明先核对）", max = 500)
        confirm("转交需接收者确认", layout, "提交转交") {
            val body = NativeServiceData.handoffBody(
                targets[spinner.selectedItemPosition].userId, ticket.version, note.text.toString(),
                NativeServiceData.handling.keys.elementAt(status.selectedItemPosition)
            )
            // The id is computed from the body before the operationId key is added to it.
            body.put("operationId", operations.id("handoff", ticket.id, ticket.version, body))
            write {
                val value = objectCall("/api/business/store-operations/tickets/${ticket.id}/handoff", "POST", body) as JSONObject
                // The handoff must come back pending and the assignee unchanged, because
                // responsibility moves only after the recipient confirms.
                require(NativeServiceData.text(value, "handoffStatus") == "pending_confirmation")
                require(StoreReceptionData.ticket(NativeServiceData.objectValue(value.opt("ticket"))).assignedTo == ticket.assignedTo) { "交接责任未确认" }
                "已发起转交，接收者确认前仍由原负责人负责"
            }
        }
    }

    private fun takeOver(ticket: StoreReceptionTicket) {
        val layout = form()
        layout.addView(label("#${ticket.id} · ${ticket.summary}\n当前由 ${name(ticket.assignedTo)} 负责。接手后事项仍未完成，请核对原处理进度、收款和出票凭证。"))
        confirm("接手同事事项", layout, "确认接手") {
            write {
                // The body is built inside write, after the user confirms.
                val body = JSONObject().put("version", ticket.version)
                body.put("operationId", operations.id("colleague-takeover", ticket.id, ticket.version, body))
                val value = objectCall("/api/business/store-operations/tickets/${ticket.id}/takeover", "POST", body) as JSONObject
                val updated = StoreReceptionData.ticket(NativeServiceData.objectValue(value.opt("ticket")))
                // The takeover counts only if the same ticket now belongs to the current user and
                // is flagged for progress verification.
                require(updated.id == ticket.id && updated.assignedTo == AuthStore.userId())
                require(updated.handoff?.verificationRequired == true)
                "已接手，事项仍待处理，请先核对旧进度"
            }
        }
    }

    /**
     * One path serves accept, decline and withdraw; the action picks both the endpoint suffix and
     * the handoffStatus expected in the response.
     */
    private fun decide(ticket: StoreReceptionTicket, action: String, version: Long, note: String = "") {
        write {
            val body = JSONObject().put("version", version).put("note", note)
            body.put("operationId", operations.id("handoff-$action", ticket.id, version, body))
            val value = objectCall("/api/business/store-operations/tickets/${ticket.id}/handoff/$action", "POST", body) as JSONObject
            val updated = StoreReceptionData.ticket(NativeServiceData.objectValue(value.opt("ticket")))
            require(updated.id == ticket.id &&
                NativeServiceData.text(value, "handoffStatus") == mapOf("accept" to "accepted", "decline" to "declined", "withdraw" to "withdrawn")[action])
            // Only accept also requires that the ticket now belongs to the current user.
            if (action == "accept") require(updated.assignedTo != null && updated.assignedTo == AuthStore.userId())
            if (updated.handoff?.verificationRequired == true) "已接手，请先人工核对进度，避免重复出票" else "交接状态已确认"
        }
    }

    /**
     * Collects an optional note, then delegates to decide with "decline" and the version captured
     * at render time.
     */
    private fun decline(ticket: StoreReceptionTicket, version: Long) {
        val layout = form()
        val note = field(layout, "暂不接手的说明", max = 500)
        confirm("暂不接手", layout, "提交") { decide(ticket, "decline", version, note.text.toString()) }
    }

    private fun verify(ticket: StoreReceptionTicket) {
        val layout = form()
        layout.addView(label("请与原负责人、收款记录及出票凭证核实后选择；此操作不会自动发送客户消息。"))
        // needs_verification is removed because the user is recording a verified result, so the
        // remaining positions shift and setSelection(1) selects the second remaining entry.
        val values = NativeServiceData.handling.filterKeys { it != "needs_verification" }
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@NativeWorkforceActivity, android.R.layout.simple_spinner_dropdown_item, values.values.toList())
            setSelection(1)
        }
        layout.addView(spinner)
        confirm("人工确认实际进度", layout, "确认核对结果") {
            write {
                val body = JSONObject().put("version", ticket.version).put("handlingState", values.keys.elementAt(spinner.selectedItemPosition))
                body.put("operationId", operations.id("handoff-verify", ticket.id, ticket.version, body))
                val value = objectCall("/api/business/store-operations/tickets/${ticket.id}/handoff/verify", "POST", body) as JSONObject
                val updated = StoreReceptionData.ticket(NativeServiceData.objectValue(value.opt("ticket"))).handoff
                // A returned ticket without a handoff, or one still marked as needing
                // verification, fails the write.
                require(updated != null && !updated.verificationRequired)
                "核对结果已保存，后续事项仍须真人完成"
            }
        }
    }

    private fun receive(ticket: StoreReceptionTicket) {
        // getOrPut reuses the key for a retried ticket, and the key is removed only after
        // receiveStoreTicket returns without throwing.
        val key = receiveOperations.getOrPut(ticket.id) { UUID.randomUUID().toString() }
        write {
            ChatGraph.api.receiveStoreTicket(ticket.id, ticket.version, key, ticket.templateKey)
            receiveOperations.remove(ticket.id)
            // Conversations are refreshed after a successful receive.
            ChatGraph.repo.refreshConversations()
            "已接待，服务器已统一发送接待回复"
        }
    }

    companion object {
        /**
         * Leaving conversationId at its default of 0 opens the store-wide ticket list.
         */
        fun intent(context: Context, storeId: Long, conversationId: Long = 0L) =
            Intent(context, NativeWorkforceActivity::class.java)
                .putExtra("store_id", storeId).putExtra("conversation_id", conversationId)
    }
}
