/*
 * Shows one of three service-task screens, picked by intent extras read in onCreate: a
 * conversation's to-do list, the user's own tickets, or a store's task-alert inbox. reload picks
 * the endpoint for the current mode and draws either a task card or, through renderAlerts, an
 * alert list. A collector on repository events calls reload again when a matching store or
 * conversation event arrives while the panel is active. createTask opens a form and posts a new
 * task whose operation id is derived from a per-form seed and a fingerprint of the input.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.ChatRepository

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

class NativeServiceTasksActivity : NativePrivatePanelActivity() {
    /**
     * Gives createTask its operation id, built from the seed key, the conversation id and the
     * input fingerprint.
     */
    private val operations = NativeTaskOperationBook()
    private var cid = 0L
    private var storeId = 0L
    private var personal = false
    private var inbox = false
    private var sourceId: Long? = null
    /**
     * Paging cursor for older alerts; null means the newest page is requested.
     */
    private var beforeId: Long? = null
    /**
     * Collects every alert page that renderAlerts receives; clearPrivateData empties it.
     */
    private val alerts = mutableListOf<NativeTaskAlert>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cid = intent.getLongExtra("conversation_id", 0L)
        storeId = intent.getLongExtra("store_id", 0L)
        personal = intent.getBooleanExtra("personal", false)
        inbox = intent.getBooleanExtra("inbox", false)
        // The companion passes 0 when there is no source message, and takeIf turns that into null.
        // The form then shows the plain "手动登记待办" button instead of the selected-message one.
        sourceId = intent.getLongExtra("source_id", 0L).takeIf { it > 0L }
        page(if (inbox) "我的事项提醒" else if (personal) "我的服务事项" else "服务待办")
        // Inbox mode reacts only to alerts for its own store. The other modes react only to
        // handoff and reception changes for cid, so unrelated events do not trigger a reload.
        scope.launch { ChatGraph.repo.events.collect { event ->
            if (!isPanelActive()) return@collect
            when (event) {
                is ChatRepository.Event.StoreTaskAlert -> if (inbox && event.storeId == storeId) reload()
                is ChatRepository.Event.StoreHandoffRequest -> if (!inbox && event.signal.conversationId == cid) reload()
                is ChatRepository.Event.StoreReceptionChanged -> if (!inbox && event.conversationId == cid) reload()
                else -> Unit
            }
        } }
    }

    override fun clearPrivateData() { alerts.clear() }

    override fun reload() {
        if (inbox) {
            if (storeId <= 0L) return
            read(
                {
                    // With beforeId = 42 the query ends "&beforeId=42"; with null it adds nothing
                    // and returns the newest 30.
                    val suffix = beforeId?.let { "&beforeId=$it" } ?: ""
                    NativeBusinessTaskData.alerts(
                        objectCall("/api/business/stores/$storeId/task-alerts?status=all&limit=30$suffix"),
                        storeId,
                    )
                },
                ::renderAlerts,
            )
            return
        }
        read({
            val json = objectCall(
                if (personal) "/api/business/my-service-tickets"
                else "/api/business/store-service/conversations/$cid/reception",
            )
            // When cid is 0, as on the personal screen opened without a conversation, every ticket
            // is kept; otherwise only tickets from that conversation are kept.
            val tasks = NativePrivatePanelData.objects(json, "tickets").map(NativeBusinessTaskData::task)
                .filter { cid <= 0L || it.conversationId == cid }
            Triple(
                json,
                tasks,
                json.optJSONObject("capabilities")?.opt("canCreateTask") == true,
            )
        }) { (json, tasks, canCreate) ->
            card().also { panel ->
                panel.addView(label(if (personal) "本人事项" else "当前客户待办", 18f))
                if (canCreate) panel.addView(primaryButton(
                    if (sourceId == null) "手动登记待办" else "登记所选消息待办",
                ) { createTask() })
                if (!personal && json.optJSONObject("capabilities")?.opt("canViewAlerts") == true) {
                    val targetStore = NativePrivatePanelData.number(json, "storeId")
                    // Stores the store id from the response, and the button opens an inbox-mode
                    // copy of this screen for that same store.
                    storeId = targetStore
                    panel.addView(button("查看我的事项提醒") {
                        startActivity(Companion.intent(this@NativeServiceTasksActivity, storeId = targetStore, inbox = true))
                    })
                }
                if (tasks.isEmpty()) panel.addView(label("暂无事项"))
                tasks.forEach { task ->
                    panel.addView(button("${NativeBusinessTaskData.statuses[task.status]} · ${task.summary}") {
                        startActivity(NativeServiceTicketActivity.intent(this, task.id, personal))
                    })
                }
            }
        }
    }

    private fun createTask() {
        // Made once each time the form opens, so every confirm from this form uses the same
        // "create-<seed>" key.
        val seed = UUID.randomUUID().toString()
        val content = form()
        sourceId?.let { safeSourceId ->
            content.addView(label("将你主动选择的原消息关联此事项"))
            content.addView(button("核对所选原消息") {
                startActivity(ChatActivity.intent(this, cid, safeSourceId))
            })
        }
        val kind = Spinner(this).apply {
            minimumHeight = dp(48)
            adapter = ArrayAdapter(
                this@NativeServiceTasksActivity,
                android.R.layout.simple_spinner_dropdown_item,
                NativeBusinessTaskData.kinds.values.toList(),
            )
        }
        content.addView(kind)
        val note = field(content, "事项说明", max = 1000)
        confirm("手动登记人工待办", content, "登记") {
            // The spinner lists kinds.values, so its position is mapped back to the key at the
            // same index of the same map.
            val k = NativeBusinessTaskData.kinds.keys.elementAt(kind.selectedItemPosition)
            // JSONObject.NULL keeps the sourceMessageId entry present even when no message is
            // selected.
            val fingerprint = JSONObject().put("kind", k).put("note", note.text.toString())
                .put("sourceMessageId", sourceId ?: JSONObject.NULL)
            val key = "create-$seed"
            val operationId = operations.id(key, cid, 0L, fingerprint)
            val body = NativeBusinessTaskData.create(k, note.text.toString(), operationId, sourceId)
            write {
                NativeBusinessTaskData.detail(
                    objectCall("/api/business/store-service/conversations/$cid/tasks", "POST", body),
                )
                "人工待办已登记"
            }
        }
    }

    private fun renderAlerts(value: NativeTaskAlerts) {
        alerts += value.alerts
        card().also { panel ->
            panel.addView(label("未查看提醒 ${value.unreadCount} 项", 18f))
            panel.addView(label("查看提醒不会完成事项。"))
            if (value.alerts.isEmpty()) panel.addView(label("暂无提醒"))
            value.alerts.forEach { item ->
                panel.addView(label("${stage(item.stage)} · ${NativeBusinessTaskData.epoch(item.createdAtMs)}"))
                panel.addView(button("查看事项 ${item.ticketId}") {
                    startActivity(NativeServiceTicketActivity.intent(this, item.ticketId))
                })
                if (item.canAcknowledge && item.ackAtMs == null) panel.addView(button("我已看到提醒") {
                    write {
                        val ack = objectCall(
                            "/api/business/stores/$storeId/task-alerts/${item.id}/ack",
                            "POST",
                            JSONObject(),
                        ).optJSONObject("alert")
                        // Fails the write block unless the server returns the same alert id that
                        // was acknowledged.
                        require(ack?.optLong("id") == item.id)
                        "提醒已查看，事项仍需处理"
                    }
                })
            }
            // Sets the cursor to the server's nextCursor and reloads, which moves one page back
            // through the alerts.
            value.nextCursor?.let { next -> panel.addView(button("更早的提醒") { beforeId = next; reload() }) }
            // Clearing the cursor makes the next reload fetch the newest page again.
            if (beforeId != null) panel.addView(button("返回最新提醒") { beforeId = null; reload() })
        }
    }

    /**
     * Both escalation stages get the escalation label, and any other stage gets the generic
     * reminder label.
     */
    private fun stage(value: String) = when (value) {
        "escalation", "owner_escalation" -> "升级提醒"
        else -> "事项提醒"
    }

    companion object {
        /**
         * Every parameter defaults to 0 or false, which onCreate reads back as absent.
         */
        fun intent(
            context: Context,
            cid: Long = 0L,
            storeId: Long = 0L,
            personal: Boolean = false,
            inbox: Boolean = false,
            sourceId: Long = 0L,
        ) = Intent(context, NativeServiceTasksActivity::class.java)
            .putExtra("conversation_id", cid)
            .putExtra("store_id", storeId)
            .putExtra("personal", personal)
            .putExtra("inbox", inbox)
            .putExtra("source_id", sourceId)
    }
}
