/*
 * Shows a group conversation's bot auto-reply settings and its human to-do requests, and lets
 * managers change the settings or record how a request was handled. reload fetches the
 * conversation detail, bot settings and human requests inside read, rejects anything that is not a
 * group, and passes a State to render, which builds the cards. settings and resolve open confirm
 * dialogs whose actions send PATCH calls through write and clear the saved drafts afterwards.
 * canManage is reset on every reload and set only from the loaded detail, so the buttons and the
 * dialog checks follow the latest successful load.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import com.elvozo.app.chat.ChatGraph

import org.json.JSONObject

class NativeGroupBotActivity : NativeServicePageActivity() {
    /**
     * Conversation id taken from the launching intent; 0 means the extra was missing, and reload
     * refuses any value that is not positive.
     */
    private var cid = 0L
    /**
     * Starts false on each reload, so a failed load never leaves management buttons enabled from
     * an earlier one.
     */
    private var canManage = false

    companion object {
        fun intent(context: Context, cid: Long) = Intent(context, NativeGroupBotActivity::class.java)
            .putExtra("conversation_id", cid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // cid is set before page is called, so anything page runs already sees the conversation
        // id.
        super.onCreate(savedInstanceState); cid = intent.getLongExtra("conversation_id", 0L)
        page("群机器人与人工待办", savedInstanceState)
    }

    override fun reload() {
        canManage = false
        if (cid <= 0) {
            body.removeAllViews(); body.addView(label("群参数无效")); return
        }
        read({
            val detail = NativeGroupDetailData.fromJson(ChatGraph.api.getConversationDetail(cid))
            // Throwing inside the read block stops the load for any conversation type other than
            // "group", so render is never reached for it.
            if (detail.conversationType != "group") throw IllegalArgumentException("仅支持普通群")
            val settings = NativeServiceData.botSettings(
                objectCall("/api/business/conversations/$cid/bot-settings"), cid
            )
            val requests = NativeServiceData.humanRequests(
                objectCall("/api/business/conversations/$cid/human-requests"), cid
            )
            // manager comes from the detail response, not from the settings or requests calls.
            State(settings, requests, detail.canManage)
        }) { state ->
            canManage = state.manager; render(state)
        }
    }

    private fun render(state: State) {
        val settingsCard = card()
        settingsCard.addView(label("群机器人 · 自动知识回复", 17f))
        settingsCard.addView(label("平台发送规则始终生效：联系方式、二维码、站外链接和中奖承诺等内容先审核。关闭自动知识回复不会关闭这些规则。", 13f))
        settingsCard.addView(
            label(
                if (state.settings.enabled)
                    "自动知识回复已开启"
                else "自动知识回复已关闭"
            )
        )
        if (state.settings.humanPaused) {
            settingsCard.addView(
                label("当前有人工事项待处理，自动知识回复已暂停")
            )
        }
        if (canManage) {
            settingsCard.addView(button("管理机器人设置") { settings(state.settings) })
        }
        val todo = card()
        // The header counts only requests whose status is "open"; for example, three requests with
        // one handled show 2.
        todo.addView(
            label("${if (canManage) "群内真人待办" else "我的真人待办"} ${state.requests.count { it.status == "open" }} 项", 16f)
        )
        if (state.requests.isEmpty()) card().addView(label("暂无人工待办"))
        // Categories missing from this map fall back to the generic label used below.
        val labels = mapOf(
            "payment" to "收款", "ticket" to "出票", "verification" to "核对",
            "refund" to "退款", "cancel" to "取消", "change" to "修改", "complaint" to "人工协助"
        )
        state.requests.forEach { request ->
            val item = card()
            item.addView(
                label("${labels[request.category] ?: "人工事项"} · ${if (request.status == "open") "待真人处理" else "已处理"}", 16f)
            )
            item.addView(label("申请人：账号 ${request.requesterId} · 原消息 ${request.sourceId}", 13f))
            if (request.resolution.isNotBlank()) item.addView(label("处理说明：${request.resolution}", 13f))
            // The resolve button appears only for open requests and only when the user can manage
            // the group.
            if (request.status == "open" && canManage) item.addView(button("真人登记处理结果") { resolve(request) })
        }
    }

    private fun settings(current: NativeBotSettings) {
        val form = form()
        val enabled = CheckBox(this).apply { text = "开启自动知识回复"; isChecked = current.enabled }
        form.addView(enabled)
        val safety = CheckBox(this).apply {
            text = "允许发送彩枢号与彩枢群号"; isChecked = current.internalIds
        }
        form.addView(safety)
        // The draft keys "botWords" and "botAnswers" let unsaved text survive; they are cleared
        // only after a successful save.
        val keywords = field(
            form, "botWords", "附加拦截关键词（每行一条）",
            current.keywords.joinToString("\n"), 5000
        )
        val answers = field(
            form, "botAnswers", "知识问答（每行：关键词=答案）",
            current.answers.joinToString("\n") { "${it.first}=${it.second}" }, 52_000
        )
        form.addView(label("收款、出票、核对、退款等结果必须真人确认，不能设置机器人代为确认。", 13f))
        confirm("机器人设置", form, "保存") {
            // canManage is checked again when confirming, because a reload may have cleared it
            // after the dialog opened.
            if (!canManage) throw IllegalArgumentException("管理权限已变化，请刷新")
            val body = NativeServiceData.botPatch(enabled.isChecked, safety.isChecked, keywords.text.toString(), answers.text.toString())
            write {
                NativeServiceData.botSettings(
                    objectCall("/api/business/conversations/$cid/bot-settings", "PATCH", body), cid
                ).also {
                    // The drafts are cleared only after the PATCH response has been parsed, so a
                    // failed save keeps the typed text.
                    clearDraft("botWords", "botAnswers")
                }
                "群机器人设置已保存，平台发送底线持续生效"
            }
        }
    }

    private fun resolve(request: NativeHumanRequest) {
        val form = form()
        val note = field(form, "human-${request.id}", "真人实际处理说明（必填）")
        confirm("真人登记处理结果", form, "确认已处理") {
            // The note is trimmed first, so a note made only of whitespace is rejected.
            if (!canManage || note.text.toString().trim().isEmpty())
                throw IllegalArgumentException("请填写真人实际处理说明")
            val body = JSONObject().put("status", "resolved").put("resolution_note", note.text.toString().trim())
            write {
                val updated = objectCall("/api/business/conversations/$cid/human-requests/${request.id}", "PATCH", body)
                // The response must echo the same id with status "resolved"; otherwise require
                // throws and the draft is not cleared.
                require(
                    NativeServiceData.id(updated, "id") == request.id &&
                        NativeServiceData.text(updated, "status") == "resolved"
                )
                clearDraft("human-${request.id}")
                "已登记真人处理结果"
            }
        }
    }

    private data class State(
        val settings: NativeBotSettings,
        val requests: List<NativeHumanRequest>,
        val manager: Boolean
    )
}
