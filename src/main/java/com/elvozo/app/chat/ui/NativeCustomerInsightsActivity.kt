/*
 * Shows a store's internal panel about one customer: it loads an insights record from the business
 * API, either by customer id or by conversation id, and builds cards for manual notes and tags,
 * confirmed observations, pending suggestions, financial facts and past versions. onCreate reads
 * the ids from the intent, and reload fetches the record into data and hands it to render. Each
 * button calls a write endpoint built by endpoint, and most send expectedRevision taken from data.
 * A successful reload must therefore come before any write, because expected() fails while data is
 * null.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import java.net.URLEncoder
import org.json.JSONObject

class NativeCustomerInsightsActivity : NativePrivatePanelActivity() {
    /**
     * Each of the three ids stays 0 when its extra is absent; reload treats 0 or less as missing.
     */
    private var storeId = 0L
    private var customerId = 0L
    private var conversationId = 0L
    private var data: NativeCustomerInsights? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra(EXTRA_STORE_ID, 0)
        customerId = intent.getLongExtra(EXTRA_CUSTOMER_ID, 0)
        conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0)
        page("内部客户助手")
    }
    /**
     * Dropping the cached record makes expected() throw until the next successful reload.
     */
    override fun clearPrivateData() { data = null }

    override fun reload() {
        // A store id is required, plus at least one of the customer or conversation ids; otherwise
        // the body holds only a hint label and nothing is requested.
        if (storeId <= 0 || (customerId <= 0 && conversationId <= 0)) {
            body.removeAllViews(); body.addView(label("请从本店客户档案或客户会话进入")); return
        }
        // Without a customer id the insights are looked up by conversation.
        val target = if (customerId > 0) customerId else conversationId
        val prefix =
            if (customerId > 0) "$BASE/" else "$BASE/by-conversation/"
        read({
            // With store 5 and only conversation 7, this requests
            // ".../by-conversation/7?storeId=5"; with customer 9 it requests ".../9?storeId=5".
            val response = objectCall("$prefix$target?storeId=$storeId")
            NativeCustomerInsightsData.parse(
                response,
                this.storeId,
                customerId.takeIf { it > 0 })
        }) {
            data = it
            // Adopting the returned customer id lets endpoint() build customer paths after a
            // conversation lookup; without it, writes would target customer 0.
            customerId = it.customerId
            render(it)
        }
    }
    /**
     * For store 5 and customer 9, endpoint("/refresh") gives
     * "/api/business/store-customer-insights/9/refresh?storeId=5".
     */
    private fun endpoint(suffix: String = "") = "$BASE/$customerId$suffix?storeId=$storeId"
    /**
     * checkNotNull throws IllegalStateException if no record is loaded or it was cleared, so no
     * write leaves without a revision.
     */
    private fun expected() = JSONObject().put("expectedRevision", checkNotNull(data).revision)
    private fun render(value: NativeCustomerInsights) {
        val header = card()
        header.addView(label("店方内部面板", 18f))
        advanced(header, "使用说明") {
            it.addView(
                label(
                    "整理已授权的客户交流，需人工核对。仅店方查看，不发送客户消息。"
                )
            )
        }
        header.addView(label("人工备注：${value.notes.ifBlank { "尚未填写" }}"))
        header.addView(label("人工标签：${value.tags.joinToString("、").ifBlank { "尚未填写" }}"))
        // The edit, refresh and learning flags from the record decide which controls appear;
        // without them the header is read-only.
        if (value.edit) header.addView(button("校正人工备注与标签") { editManual(value) })
        if (value.refresh) header.addView(primaryButton("整理最新交流") {
            write {
                objectCall(
                    endpoint(
                        "/refresh"
                    ), "POST", expected()
                ); "内部摘要已更新"
            }
        })
        if (value.learning) {
            val learning =
                Switch(this).apply {
                    text = "学习本店客户交流习惯"
                    textSize = 16f
                    minimumHeight = dp(48)
                    isChecked = value.learningEnabled
                }
            // The switch state is read when the save button is tapped, so toggling alone sends
            // nothing.
            header.addView(learning); header.addView(button("保存摘要学习设置") {
                write {
                    objectCall(
                        endpoint("/learning"),
                        "PATCH",
                        expected().put("enabled", learning.isChecked)
                    ); "摘要学习设置已保存"
                }
            })
        } else header.addView(
            label("摘要学习：${if (value.learningEnabled) "已开启" else "已关闭"}")
        )
        val observations = card()
        advanced(
            observations,
            "已确认观察（${value.accepted.size}）"
        ) {
            if (value.accepted.isEmpty())
                it.addView(label("尚未形成已确认记录"))
            value.accepted.forEach { item ->
                observation(it, item); if (value.edit) {
                    it.addView(button("移除这条观察") {
                        write {
                            objectCall(
                                endpoint("/observations/${encode(item.key)}"),
                                "DELETE",
                                expected()
                            ); "观察已移除"
                        }
                    })
                }
            }
        }
        val suggestions = card()
        advanced(
            suggestions,
            "待确认建议（${value.suggestions.size}）"
        ) {
            if (value.suggestions.isEmpty())
                it.addView(label("没有待确认建议"))
            value.suggestions.forEach { item ->
                observation(it, item); if (value.edit) {
                    it.addView(button("确认或校正这条建议") {
                        // The dialog is pre-filled with the suggestion text, and acceptBody gets
                        // both the edited text and the original, with the rendered record's
                        // revision.
                        val box = form();
                        val text = field(box, "观察内容", item.value)
                        confirm("确认内部观察", box, "确认") {
                            write {
                                objectCall(
                                    endpoint("/suggestions/${encode(item.key)}/accept"),
                                    "POST",
                                    NativeCustomerInsightsData.acceptBody(
                                        value.revision,
                                        text.text.toString(), item.value
                                    )
                                ); "观察已确认"
                            }
                        }
                    }); it.addView(button("忽略这条建议") {
                        write {
                            objectCall(
                                endpoint("/suggestions/${encode(item.key)}/ignore"),
                                "POST",
                                expected()
                            ); "建议已忽略"
                        }
                    })
                }
            }
        }
        val versions = card()
        advanced(versions, "确认记录与版本") {
            val fact = value.financial
            // When no confirmed financial record is available, a label says that payment or
            // ticketing is not inferred from chat.
            if (fact.available)
                it.addView(
                    label(
                        "实际确认记录：${fact.orderCount} 笔，金额 ${fact.amount}\n范围：${NativePrivatePanelData.date(fact.from)}至${
                            NativePrivatePanelData.date(fact.to)
                        }"
                    )
                )
            else it.addView(label("确认资金记录未提供；不会由聊天推断已收款或已出票。"))
            if (value.versions.isEmpty()) it.addView(label("尚无历史版本"))
            value.versions.forEach { item ->
                it.addView(label("版本 ${item.revision} · ${NativePrivatePanelData.date(item.createdAt)}"))
                // The current revision gets no restore button; only older entries can be restored,
                // and only when editing is allowed.
                if (value.edit && item.revision != value.revision) {
                    it.addView(button("恢复版本 ${item.revision}") {
                        val box = form()
                        box.addView(label("恢复人工字段和已确认观察，保留当前学习开关。"))
                        confirm("恢复内部摘要版本", box, "恢复") {
                            write {
                                objectCall(
                                    endpoint("/versions/${item.revision}/restore"),
                                    "POST",
                                    expected()
                                ); "摘要版本已恢复"
                            }
                        }
                    })
                }
            }
        }
    }
    /**
     * Adds one observation's kind and text, plus a collapsible source section whose button opens
     * the originating message in ChatActivity.
     */
    private fun observation(parent: LinearLayout, item: NativeCustomerObservation) {
        parent.addView(label("${NativeCustomerInsightsData.kinds[item.kind]}\n${item.value}"))
        advanced(parent, "来源") {
            it.addView(
                label(
                    "来源时间：${NativePrivatePanelData.date(item.source.createdAt)}${item.source.editedAt?.let { edited -> "\n修改时间：${NativePrivatePanelData.date(edited)}" }.orEmpty()}"
                )
            )
            it.addView(button("查看来源消息") {
                startActivity(
                    ChatActivity.intent(
                        this@NativeCustomerInsightsActivity,
                        item.source.conversationId,
                        item.source.messageId
                    )
                )
            })
        }
    }
    private fun editManual(value: NativeCustomerInsights) {
        val box = form()
        val notes = field(box, "人工备注", value.notes)
        val tags = field(box, "人工标签（逗号分隔）", value.tags.joinToString("，"), 500)
        confirm("校正人工备注与标签", box, "保存") {
            val body =
                NativeCustomerInsightsData.manualBody(
                    value.revision, notes.text.toString(),
                    tags.text.toString(), value.notes, value.tags
                )
            // JSONObject.length() counts keys, so a body with one key or none is rejected with
            // IllegalArgumentException before any request is made.
            require(body.length() > 1) { "资料未修改" }
            write {
                objectCall(endpoint("/manual"), "PATCH", body)
                "人工备注与标签已保存"
            }
        }
    }
    /**
     * URLEncoder produces form encoding, so "a b" becomes "a+b" and then "a%20b" for the path
     * segment; a literal "+" is already "%2B" and is left alone.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    companion object {
        private const val BASE = "/api/business/store-customer-insights"
        private const val EXTRA_STORE_ID = "store_id"
        private const val EXTRA_CUSTOMER_ID = "customer_id"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"

        // Only the customer extra is set, so the conversation id reads as 0 and reload uses the
        // customer path.
        fun intent(context: Context, storeId: Long, customerId: Long) =
            Intent(context, NativeCustomerInsightsActivity::class.java).putExtra(
                EXTRA_STORE_ID,
                storeId
            ).putExtra(EXTRA_CUSTOMER_ID, customerId)

        // Only the conversation extra is set, so reload looks the record up through the
        // by-conversation path.
        fun conversationIntent(context: Context, storeId: Long, conversationId: Long) =
            Intent(context, NativeCustomerInsightsActivity::class.java).putExtra(
                EXTRA_STORE_ID,
                storeId
            ).putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
}
