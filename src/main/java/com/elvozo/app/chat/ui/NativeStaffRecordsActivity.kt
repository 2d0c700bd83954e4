/*
 * Shows a store's staff work-record screen in one of two modes chosen by the launch extras. With a
 * message id it shows one record's retained versions and its audit actions. Without one it shows
 * the recall-time policy and, when the policy allows review, a filtered and paged list of records.
 * Every load goes through reload: the first lambda given to read fetches the data and its result
 * is destructured by the second lambda, which renders it. The last rendered capability pair or
 * detail JSON text is kept so that revalidatePanelAccess can compare a fresh fetch with what is on
 * screen and reload when they differ.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import com.elvozo.app.nativeapp.NativeDateTimePicker

import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

import org.json.JSONObject

/**
 * Launched through Companion.intent; storeId, messageId and staffId come from extras, where 0
 * means absent.
 */
class NativeStaffRecordsActivity : NativePrivatePanelActivity() {
    private var storeId = 0L
    private var messageId = 0L
    private var staffId = 0L
    /**
     * Paging cursor for the list: null means the newest page, otherwise it holds page.nextBeforeId
     * set by the older-records button.
     */
    private var beforeId: Long? = null
    /**
     * Filter values as sent to the server: from and to are offset timestamps produced by wire,
     * category is a key of NativeStaffRecordData.categories, and a blank value is left out of
     * listPath.
     */
    private var from = ""; private var to = ""; private var category = ""
    private val operations = NativeTaskOperationBook()
    /**
     * (canManagePolicy, canReviewRecords) as last rendered; while null, revalidation never
     * triggers a reload.
     */
    private var policyCapabilities: Pair<Boolean, Boolean>? = null
    /**
     * Raw JSON text of the last rendered detail, compared as a whole string during revalidation.
     */
    private var detailDigest: String? = null
    override val needsPermissionPolling = true

    /**
     * After this runs, revalidation makes no comparison until the next render sets these fields
     * again.
     */
    override fun clearPrivateData() { policyCapabilities = null; detailDigest = null }
    /**
     * In list mode only the two policy flags are compared, so changes to the rows alone never
     * cause a reload here; in detail mode any change in the JSON text does.
     */
    override suspend fun revalidatePanelAccess() {
        if (messageId <= 0) {
            val policy = NativeStaffRecordData.policy(objectCall("/api/business/stores/$storeId/staff-record-policy"), storeId)
            val expected = policyCapabilities
            // Example: after a render with (true, false), a fetch reporting (true, true) differs,
            // so reload runs and the record rows appear.
            if (expected != null && expected != (policy.canManagePolicy to policy.canReviewRecords)) reload()
            return
        }
        val json = objectCall("${base()}/$messageId")
        NativeStaffRecordData.detail(json, storeId, messageId)
        val expected = detailDigest
        if (expected != null && expected != json.toString()) reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra(EXTRA_STORE_ID, 0)
        messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0)
        staffId = intent.getLongExtra(EXTRA_STAFF_ID, 0)
        // A messageId above 0 selects detail mode for the title and for every later load.
        page(if (messageId > 0) "工作存证" else "记录与撤回设置")
    }

    override fun reload() {
        // Without a store id nothing is fetched and the screen stays empty.
        if (storeId <= 0) return
        // The raw JSON text is returned with the parsed detail so the stored digest is built from
        // the same fetch that was rendered.
        if (messageId > 0) read({ val json = objectCall("${base()}/$messageId"); NativeStaffRecordData.detail(json, storeId, messageId) to json.toString() }) { (detail, digest) -> detailDigest = digest; renderDetail(detail) }
        else read({
            val policy = NativeStaffRecordData.policy(objectCall("/api/business/stores/$storeId/staff-record-policy"), storeId)
            // The record list is requested only when review is allowed; otherwise page is null and
            // no rows are rendered.
            val page = if (policy.canReviewRecords) NativeStaffRecordData.page(objectCall(listPath())) else null
            policy to page
        }) { (policy, page) ->
            renderPolicy(policy)
            if (page != null) renderRows(page)
        }
    }

    private fun base() = "/api/business/stores/$storeId/staff-records"
    /**
     * Example: staffId 7, beforeId 120 and only category x set gives
     * base?limit=20&staffUserId=7&beforeId=120&category=x. Filter values are URL-encoded as UTF-8,
     * while the ids are not.
     */
    private fun listPath(): String {
        val staff = if (staffId > 0) "&staffUserId=$staffId" else ""
        val before = beforeId?.let { "&beforeId=$it" }.orEmpty()
        val range = listOf("from" to from, "to" to to, "category" to category)
            .filter { it.second.isNotBlank() }.joinToString("") {
                "&${it.first}=${URLEncoder.encode(it.second, "UTF-8")}"
            }
        return "${base()}?limit=20$staff$before$range"
    }

    private fun renderPolicy(policy: NativeStaffRecordPolicy) {
        // Set before any views are built, so revalidation compares against this render.
        policyCapabilities = policy.canManagePolicy to policy.canReviewRecords
        val main = card()
        main.addView(label("店员撤回：${if (policy.staffRecallSeconds == 0) "关闭" else "${policy.staffRecallSeconds} 秒内"}", 18f))
        if (policy.canManagePolicy) {
            val seconds = field(main, "店员撤回时限（0—600秒）", policy.staffRecallSeconds.toString(), 3).also { it.inputType = InputType.TYPE_CLASS_NUMBER }
            main.addView(primaryButton("保存撤回时限") {
                // Empty or non-numeric input stops here through error with the prompt text, before
                // any request body is built.
                val value = seconds.text.toString().toIntOrNull() ?: error("请输入0—600秒")
                val body = JSONObject().put("staffRecallSeconds", value)
                // The operation id is built from the tag, the store id, the policy version and the
                // request body.
                val operation = operations.id("record-policy", storeId, policy.version, body)
                val update = NativeStaffRecordData.policyUpdate(policy, operation, value)
                // The PATCH response is parsed as a policy, and the block's last value is the
                // saved-message text handed to write.
                write { NativeStaffRecordData.policy(objectCall("/api/business/stores/$storeId/staff-record-policy", "PATCH", update), storeId); "撤回时限已保存" }
            })
        }
        advanced(main, "记录保护说明") {
            val panel = this
            panel.addView(label("已发送的店员工作记录不能本机删除或清空；缩短时限立即生效，延长只影响新消息。"))
            panel.addView(label("原文与修改、撤回动作留存；文字收款、红包或票图不表示平台核实交易。"))
            panel.addView(label("原文与操作记录保留，当前未启用自动到期清除；单次最多查询${policy.queryRangeDays}天"))
            // Unknown category keys show a generic label instead of the raw key.
            panel.addView(label(policy.protectedCategories.joinToString("、") { NativeStaffRecordData.categories[it] ?: "其他受保护来源" }))
        }
        if (!policy.canReviewRecords) main.addView(label("当前账号无工作原文审查权限"))
    }

    private fun renderRows(page: NativeStaffRecordPage) {
        advanced(card(), "人员与期间筛选") {
            val panel = this
            val staffInput = field(panel, "员工软件账号编号（留空为全部）", staffId.takeIf { it > 0 }?.toString().orEmpty(), 20)
                .also { it.inputType = InputType.TYPE_CLASS_NUMBER }
            val fromValue = NativeDateTimePicker.add(this@NativeStaffRecordsActivity, panel, "开始时间", local(from), "不限")
            val toValue = NativeDateTimePicker.add(this@NativeStaffRecordsActivity, panel, "截止时间", local(to), "不限")
            // Index by index, values matches the adapter labels: index 0 is the empty key for all
            // categories, and the rest follow the same map's key and value order.
            val values = listOf("") + NativeStaffRecordData.categories.keys
            val categories = Spinner(this@NativeStaffRecordsActivity).apply {
                minimumHeight = dp(48)
                adapter = ArrayAdapter(this@NativeStaffRecordsActivity, android.R.layout.simple_spinner_dropdown_item,
                    listOf("全部保护类别") + NativeStaffRecordData.categories.values)
                // A category not in values gives indexOf -1, which is coerced to 0, the
                // all-categories entry.
                setSelection(values.indexOf(category).coerceAtLeast(0))
            }
            panel.addView(categories)
            panel.addView(button("应用筛选") {
                // Blank input means all staff. Non-numeric input fails through error, and zero or
                // a negative number fails require, so staffId is left unchanged when the input is
                // invalid.
                val staff = if (staffInput.text.isBlank()) 0L
                else (staffInput.text.toString().toLongOrNull() ?: error("请输入真实员工编号")).also { require(it > 0) }
                staffId = staff
                // The pickers hold Asia/Shanghai local times, and wire turns them back into offset
                // timestamps; a blank value stays blank.
                from = wire(fromValue.raw); to = wire(toValue.raw)
                category = values[categories.selectedItemPosition]
                // Clearing beforeId restarts paging at the newest records for the new filter.
                beforeId = null; reload()
            })
        }
        if (page.items.isEmpty()) card().addView(label("该范围暂无工作存证"))
        page.items.forEach { row ->
            val panel = card()
            panel.addView(label("${row.summary} · 发送人 #${row.senderUserId}", 18f))
            panel.addView(label(NativePrivatePanelData.date(row.createdAt)))
            if (row.categories.isNotEmpty()) panel.addView(label(row.categories.joinToString("、") { NativeStaffRecordData.categories[it] ?: "受保护记录" }))
            // Opens another instance of this screen in detail mode for that message.
            panel.addView(button("查看存证 ${row.messageId}") { startActivity(Companion.intent(this, storeId, row.messageId)) })
        }
        // The older-records button needs both hasMore and a non-null cursor.
        if (page.hasMore && page.nextBeforeId != null) card().addView(button("查看更早记录") { beforeId = page.nextBeforeId; reload() })
        if (beforeId != null) card().addView(button("回到最新记录") { beforeId = null; reload() })
    }

    private fun renderDetail(detail: NativeStaffRecordDetail) {
        val main = card()
        main.addView(label("发送人 #${detail.senderUserId} · 工作消息 ${detail.messageId}", 18f))
        main.addView(label(NativePrivatePanelData.date(detail.createdAt)))
        // Only the value partial selects the incomplete-coverage notice; any other value shows the
        // normal note.
        main.addView(label(if (detail.originalCoverage == "partial") "旧记录覆盖不完整，不能恢复已丢失的早期原文" else "按授权查看留存版本"))
        main.addView(button("定位聊天来源") { startActivity(ChatActivity.intent(this, detail.conversationId, detail.messageId)) })
        detail.versions.forEach { version ->
            advanced(card(), "版本 ${version.revision} · ${NativePrivatePanelData.date(version.createdAt)}") {
                val panel = this
                panel.addView(label(version.content.ifBlank { "此版本无文本内容" }))
                panel.addView(label("类型：${version.type}"))
                version.attachmentUrl?.let { url ->
                    panel.addView(button("查看本版原图") {
                        // The detail is fetched again before the download, so the image is shown
                        // only if the current record still grants access to it.
                        read({
                            val json = objectCall("${base()}/$messageId")
                            val current = NativeStaffRecordData.detail(json, storeId, messageId)
                            // The image is only fetched while the current record still lists this version's attachment.
                            require(current.versions.any { it.revision == version.revision && it.attachmentUrl == url }) { "当前无权读取本版图片" }
                            val image = NativePrivateImageData.download(url); Triple(current, json.toString(), image)
                        }) { (verified, verifiedDigest, image) ->
                            detailDigest = verifiedDigest
                            renderDetail(verified)
                            card().addView(ImageView(this@NativeStaffRecordsActivity).apply {
                                setImageBitmap(image); adjustViewBounds = true
                                contentDescription = "授权工作存证图片"
                            }, LinearLayout.LayoutParams(-1, -2))
                        }
                    })
                }
                advanced(panel, "内容校验") { addView(label("SHA256 ${version.hash}")) }
            }
        }
        advanced(card(), "编辑与撤回审计") {
            val panel = this
            detail.actions.forEach { action ->
                val name = when (action.optString("action")) {
                    "recall" -> "撤回"; "edit" -> "编辑"; else -> "记录动作"
                }
                // optLong yields 0 when actorUserId is missing.
                panel.addView(label("$name · 操作者 ${action.optLong("actorUserId")} · ${NativePrivatePanelData.date(action.optString("createdAt"))}"))
                NativePrivatePanelData.optionalText(action, "reason")?.let { panel.addView(label(it)) }
            }
        }
    }

    /**
     * Converts an offset timestamp into an Asia/Shanghai local date-time for the picker; for
     * example, a value at offset +00:00 is shown eight hours later.
     */
    private fun local(value: String): String = value.takeIf(String::isNotBlank)
        ?.let { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.of("Asia/Shanghai")).toLocalDateTime().toString() }.orEmpty()
    /**
     * The inverse of local: the result carries the +08:00 offset, and blank input returns an empty
     * string.
     */
    private fun wire(value: String): String = value.takeIf(String::isNotBlank)
        ?.let { LocalDateTime.parse(it).atZone(ZoneId.of("Asia/Shanghai")).toOffsetDateTime().toString() }.orEmpty()

    companion object {
        private const val EXTRA_STORE_ID = "store_id"
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_STAFF_ID = "staff_id"
        // With the default zeros the screen opens in list mode for all staff.
        fun intent(context: Context, storeId: Long, messageId: Long = 0, staffId: Long = 0) =
            Intent(context, NativeStaffRecordsActivity::class.java).putExtra(EXTRA_STORE_ID, storeId)
                .putExtra(EXTRA_MESSAGE_ID, messageId).putExtra(EXTRA_STAFF_ID, staffId)
    }
}
