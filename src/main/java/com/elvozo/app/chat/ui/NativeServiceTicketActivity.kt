/*
 * Shows one service ticket, read from a personal or a staff endpoint chosen by the personal extra,
 * and offers only the actions its capability flags allow. reload() loads the ticket through the
 * base read() and checks that its id matches, then render() draws cards whose buttons go through
 * write(). On success, write() toasts, closes dialogs and reloads. Operation ids come from one
 * NativeTaskOperationBook per screen, keyed by action, ticket id, version and request body.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore

import org.json.JSONObject

/**
 * One store-service ticket: its summary, status, proofs and resolutions, with the actions its
 * capabilities allow (receive, take over, confirm a proof or resolution). The customer's own
 * tickets (personal) are read under my-service-tickets, staff tickets under store-operations.
 */
class NativeServiceTicketActivity : NativePrivatePanelActivity() {
    companion object {
        /**
         * onCreate reads the extras back; personal defaults to false.
         */
        fun intent(ctx: Context, ticketId: Long, personal: Boolean = false): Intent =
            Intent(ctx, NativeServiceTicketActivity::class.java).putExtra("ticket_id", ticketId).putExtra("personal", personal)
    }

    /**
     * 0 until onCreate; reload() treats any value of 0 or below as invalid and sends no request.
     */
    private var ticketId = 0L
    private var personal = false
    private val operations = NativeTaskOperationBook()
    /**
     * Recomputed on each use; also the base of the confirm endpoint.
     */
    private val path get() = if (personal) "/api/business/my-service-tickets/$ticketId" else "/api/business/store-operations/tickets/$ticketId"

    override fun panelIdentityRevision(): Long = AuthStore.identityRevision()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras give 0 and false.
        ticketId = intent.getLongExtra("ticket_id", 0L); personal = intent.getBooleanExtra("personal", false)
        page(if (personal) "我的事项" else "服务事项")
    }

    override fun reload() {
        if (ticketId <= 0L) { body.removeAllViews(); body.addView(label("事项参数无效")); return }
        // If the server returns a different ticket, require throws, and read() shows "事项与请求不一致" in
        // place of the page.
        read({ NativeBusinessTaskData.detail(objectCall(path)).also { require(it.id == ticketId) { "事项与请求不一致" } } }, ::render)
    }

    private fun render(task: NativeBusinessTask) {
        card().apply {
            addView(label("#${task.id} · ${task.summary}", 18f))
            addView(label("${NativeBusinessTaskData.kinds[task.kind]} · ${NativeBusinessTaskData.statuses[task.status]}"))
            task.deadlineAtMs?.let { addView(label("截止：${NativeBusinessTaskData.epoch(it)}")) }
            if (task.capabilities.can("canReceive")) addView(primaryButton("接待此事项") { command(task, "receive") })
            if (task.capabilities.can("canTakeOver")) addView(button("接手此事项") { command(task, "takeover") })
        }
        if (task.proofs.isNotEmpty() || task.resolutions.isNotEmpty()) card().apply {
            task.proofs.forEach { proof ->
                addView(label("凭证 #${proof.id} · ${proof.caption}${if (proof.customerConfirmed) " · 已核对" else ""}"))
                // Only the current proof can be confirmed; earlier proofs are listed without a
                // button.
                if (proof.id == task.currentProofId && task.capabilities.can("canConfirm"))
                    addView(primaryButton("核对此凭证") { confirmRow(task, proof.id, null) })
            }
            task.resolutions.forEach { resolution ->
                addView(label("处理结果：${resolution.note}${if (resolution.customerConfirmed) " · 已核对" else ""}"))
                if (resolution.id == task.currentResolutionId && task.capabilities.can("canConfirm"))
                    addView(primaryButton("核对处理结果") { confirmRow(task, null, resolution.id) })
            }
        }
    }

    private fun command(task: NativeBusinessTask, action: String) {
        val body = JSONObject().put("version", task.version)
        // The id is taken while body holds only the version; operationId is added to body later.
        val operationId = operations.id(action, task.id, task.version, body)
        write {
            if (action == "receive") {
                // A mismatched ticket id throws from require and is toasted by write().
                require(ChatGraph.api.receiveStoreTicket(task.id, task.version, operationId, null).ticket.id == task.id)
                "已接待"
            } else {
                objectCall("/api/business/store-operations/tickets/${task.id}/takeover", "POST", body.put("operationId", operationId))
                "已接手，事项仍待处理，请先核对旧进度"
            }
        }
    }

    private fun confirmRow(task: NativeBusinessTask, proofId: Long?, resolutionId: Long?) {
        // Putting a null value removes that key, so the seed holds only the id being confirmed.
        val seed = JSONObject().put("proofId", proofId).put("resolutionId", resolutionId)
        val request = NativeBusinessTaskData.confirmation(task, operations.id("confirm", task.id, task.version, seed), proofId, resolutionId)
        confirm("核对事项结果", form().also { it.addView(label("确认后店方会看到你已核对。")) }, "确认") {
            // The response goes through detail(), so a malformed reply fails the write and the
            // dialog stays open.
            write { NativeBusinessTaskData.detail(objectCall("$path/confirm", "POST", request)); "已确认" }
        }
    }
}
