/*
 * Shows staff work evaluations for one store or, in personal mode, only the signed-in user's own
 * reports, and lets permitted users generate, confirm, explain and review them. onCreate copies
 * the intent extras into storeId, reportId, staffId and personal, and reload then picks one of
 * three views: a notice for a pending acknowledgement, a single report when reportId is positive,
 * or a paged list together with the store's capabilities. Writes go through generation or command,
 * which take an operation id from NativeTaskOperationBook and POST to the server. A reply whose
 * report carries no period is kept in acknowledgement, so the next reload shows only the notice.
 * revalidatePanelAccess rereads the same endpoints and reloads when the generate or team-view
 * access differs from what renderPage last recorded in panelAccess.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import com.elvozo.app.nativeapp.NativeDateTimePicker
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

class NativeStaffEvaluationsActivity : NativePrivatePanelActivity() {
    override val needsPermissionPolling = true
    private var storeId: Long = 0L
    private var reportId: Long = 0L
    private var staffId: Long = 0L
    private var personal = false
    /**
     * Set when a write succeeded but its reply held no readable report; first is the report id
     * shown in the notice, and while it is non-null reload renders nothing but that notice.
     */
    private var acknowledgement: Pair<Long, String>? = null
    /**
     * The canGenerate to canViewTeam pair from the last rendered list; it stays null in personal
     * mode, before any list is shown and after clearPrivateData, and a null value makes
     * revalidation skip its comparison.
     */
    private var panelAccess: Pair<Boolean, Boolean>? = null
    /**
     * Paging cursor for the list request; null means the newest page.
     */
    private var beforeId: Long? = null
    private val operations = NativeTaskOperationBook()

    /**
     * In single-report mode only the report itself is requested again, and its parsed result is
     * not kept; personal list mode does no check at all.
     */
    override suspend fun revalidatePanelAccess() {
        if (reportId > 0L && acknowledgement == null) {
            objectCall("${base()}/$reportId")
            return
        }
        if (personal) return
        val capabilities = NativeStaffEvaluationData.access(
            objectCall("${base()}/capabilities")
        )
        // Reloads only when an earlier pair exists and differs, e.g. canViewTeam going from true
        // to false redraws the list as the no-permission card.
        panelAccess?.let { previous ->
            if (previous != (capabilities.canGenerate to capabilities.canViewTeam)) reload()
        }
    }

    /**
     * Only the cached acknowledgement and access pair are dropped; ids, mode and the paging cursor
     * are kept.
     */
    override fun clearPrivateData() {
        acknowledgement = null
        panelAccess = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras default to 0 or false, so an absent store id in team mode turns reload
        // into a no-op.
        storeId = intent.getLongExtra("store_id", 0L)
        reportId = intent.getLongExtra("report_id", 0L)
        staffId = intent.getLongExtra("staff_id", 0L)
        personal = intent.getBooleanExtra("personal", false)
        page(if (personal) "我的工作评价与说明" else "工作评价")
    }

    /**
     * Personal mode uses the user's own endpoint with no store id, and team mode is scoped by
     * storeId.
     */
    private fun base(): String =
        if (personal) "/api/business/my-staff-evaluations"
        else "/api/business/stores/$storeId/staff-evaluations"

    override fun reload() {
        // Team mode cannot build a request without a positive store id.
        if (!personal && storeId <= 0L) return
        // The last action was recorded, but the full report could not be read with the current permissions.
        acknowledgement?.let { pending ->
            body.removeAllViews()
            card().apply {
                addView(label("评价 ${pending.first} 的动作已记录", 18f))
                addView(label("当前无完整报告查看权限，请由已授权人员核对"))
                addView(button("重新读取权限") {
                    // Clearing reportId as well sends the next reload to the list rather than back
                    // to the report that could not be read.
                    acknowledgement = null
                    reportId = 0L
                    reload()
                })
            }
            return
        }
        // A positive reportId shows a single report; the require guards that the reply matches the
        // requested id and throws instead of rendering another report.
        if (reportId > 0L) {
            read({
                NativeStaffEvaluationData.report(
                    objectCall("${base()}/$reportId"),
                    if (personal) 0L else storeId,
                    personal
                )
            }) { report ->
                require(report.id == reportId)
                renderReport(report)
            }
            return
        }
        read({
            val access = if (personal) null else NativeStaffEvaluationData.access(
                objectCall("${base()}/capabilities")
            )
            // The list is requested only in personal mode or when the team may be viewed,
            // otherwise page stays null; e.g. beforeId 55 and staffId 7 in team mode give
            // "?limit=20&beforeId=55&staffUserId=7".
            val page = if (personal || access?.canViewTeam == true) {
                NativeStaffEvaluationData.page(
                    objectCall(
                        "${base()}?limit=20" +
                            (beforeId?.let { "&beforeId=$it" } ?: "") +
                            if (staffId > 0L && !personal) "&staffUserId=$staffId" else ""
                    ),
                    if (personal) 0L else storeId,
                    personal
                )
            } else null
            // Returns capabilities and page together so the render callback gets both from one
            // background read.
            access to page
        }) { state ->
            renderPage(state.second, state.first)
        }
    }

    private fun renderPage(page: NativeStaffEvaluationPage?, access: NativeStaffEvaluationAccess?) {
        // Records the access that was shown so revalidatePanelAccess can detect a change later.
        panelAccess = access?.let { it.canGenerate to it.canViewTeam }
        card().apply {
            addView(
                label(
                    if (personal) "仅查看本人报告，可提交本人说明"
                    else "依据真实接待、任务与明确值班记录",
                    18f
                )
            )
            if (access?.canGenerate == true) addView(
                primaryButton("生成指定期间评价") { generation(access) }
            )
            // Opens a separate personal-mode screen; its store id stays at the default 0.
            if (!personal) addView(button("查看我的评价与说明") {
                startActivity(intent(this@NativeStaffEvaluationsActivity, personal = true))
            })
        }
        // A null page means the team list was not allowed, so only the header card is shown.
        if (page == null) {
            card().addView(label("当前账号没有团队报告查看权限"))
            return
        }
        if (page.reports.isEmpty()) card().addView(label("暂无该范围的工作评价"))
        page.reports.forEach { report ->
            card().apply {
                addView(label(report.staffName, 18f))
                addView(label(periodLabel(report.period)))
                // An unknown status maps to an empty name instead of the text "null".
                addView(
                    label(
                        "${NativeStaffEvaluationData.statusNames[report.status].orEmpty()} · " +
                            scoreLabel(report.score)
                    )
                )
                // Each report opens a new screen with its id and the current staff filter, which
                // that screen keeps for its own links.
                addView(button("查看评价 ${report.id}") {
                    startActivity(
                        intent(
                            this@NativeStaffEvaluationsActivity,
                            if (personal) 0L else storeId,
                            report.id,
                            personal,
                            staffId
                        )
                    )
                })
            }
        }
        // Older reports are loaded by moving the cursor to the server's nextBeforeId and
        // reloading.
        page.nextBeforeId?.let { next ->
            card().addView(button("更早评价") {
                beforeId = next
                reload()
            })
        }
        // Any set cursor offers a way back to the newest page.
        beforeId?.let {
            card().addView(button("回到最新评价") {
                beforeId = null
                reload()
            })
        }
    }

    /**
     * Throws with a readable message when generation is not permitted or no staff can be chosen.
     */
    private fun generation(access: NativeStaffEvaluationAccess) {
        require(access.canGenerate && access.staff.isNotEmpty()) { "当前没有可生成评价的员工" }
        val serverNowMs = access.serverNowMs
        val view = form()
        val staffSpinner = Spinner(this).apply {
            minimumHeight = dp(48)
            contentDescription = "被评员工"
            adapter = ArrayAdapter(
                this@NativeStaffEvaluationsActivity,
                android.R.layout.simple_spinner_dropdown_item,
                access.staff.map { it.name + if (it.status == "revoked") "（已离职，历史评价）" else "" }
            )
            // Preselects the filtered staff member; when they are absent indexOfFirst gives -1,
            // which is coerced to the first entry.
            setSelection(
                access.staff.indexOfFirst { it.userId == staffId }.coerceAtLeast(0)
            )
        }
        view.addView(staffSpinner)
        // Defaults come from server time in Asia/Shanghai truncated to the minute, so toString
        // prints no seconds; e.g. an anchor at 10:37 gives a range from seven days earlier at
        // 10:37 to now at 10:37.
        val anchor = Instant.ofEpochMilli(serverNowMs)
            .atZone(ZoneId.of("Asia/Shanghai"))
            .toLocalDateTime()
            .withSecond(0)
            .withNano(0)
        val from = NativeDateTimePicker.add(
            this,
            view,
            "开始时间",
            anchor.minusDays(7).toString(),
            "请选择"
        )
        val to = NativeDateTimePicker.add(
            this,
            view,
            "截止时间",
            anchor.toString(),
            "请选择"
        )
        view.addView(label("对比紧邻之前的相等时长。样本或值班覆盖不足时不评分。"))
        confirm("生成工作评价", view, "生成") {
            // The spinner's items were built from access.staff in the same order, so its position
            // indexes that list directly.
            val selectedUserId = access.staff[staffSpinner.selectedItemPosition].userId
            val selectedFrom = NativeStaffEvaluationData.wire(from.raw)
            val selectedTo = NativeStaffEvaluationData.wire(to.raw)
            val body = JSONObject()
                .put("staffUserId", selectedUserId)
                .put("from", selectedFrom)
                .put("to", selectedTo)
                .put("comparePrevious", true)
            // The operation id is derived from the action name, the store, version 0 and the
            // request body.
            val operationId = operations.id("evaluation-generate", storeId, 0L, body)
            val operation = NativeStaffEvaluationData.generation(
                selectedUserId,
                selectedFrom,
                selectedTo,
                operationId,
                serverNowMs
            )
            write {
                val result = objectCall(base(), "POST", operation)
                val ack = NativeStaffEvaluationData.acknowledgement(result, storeId)
                // Storing the new report id makes the following reload open that report.
                reportId = ack.first
                // A reply whose report has a period is parsed as a full report; otherwise the
                // acknowledgement is kept so reload shows the notice.
                if (result.getJSONObject("report").has("period")) {
                    NativeStaffEvaluationData.report(result, storeId)
                } else {
                    acknowledgement = ack
                }
                "评价已生成，仍需人工确认"
            }
        }
    }

    private fun renderReport(row: NativeStaffEvaluationReport) {
        card().apply {
            addView(
                label(
                    "${row.staffName} · ${NativeStaffEvaluationData.statusNames[row.status]}",
                    18f
                )
            )
            addView(label(periodLabel(row.period)))
            addView(label(scoreLabel(row.score)))
            // Only the first matching capability gets the primary button, in the order confirm,
            // explain, review.
            when {
                row.capabilities.can("canConfirm") -> addView(
                    primaryButton("人工确认与说明") { decision(row, false) }
                )
                row.capabilities.can("canExplain") -> addView(
                    primaryButton("提交我的说明") { explain(row) }
                )
                row.capabilities.can("canReview") -> addView(
                    primaryButton("独立复核") { decision(row, true) }
                )
            }
            // A user who can both confirm and explain still gets the explain action, as a
            // secondary button, since the when above stopped at confirm.
            if (row.capabilities.can("canExplain") && row.capabilities.can("canConfirm")) {
                addView(button("提交我的说明") { explain(row) })
            }
        }
        card().apply {
            addView(label("当前期间与等时长前期", 18f))
            addView(
                label(
                    if (row.comparable) {
                        "两个期间覆盖可比"
                    } else "样本或覆盖不足，不作排名与涨跌评分"
                )
            )
            // Previous values are matched by metric key, and a missing match is shown as not
            // recorded.
            row.metrics.forEach { metric ->
                val previous = row.previousMetrics.firstOrNull { it.key == metric.key }
                addView(
                    label(
                        "${NativeStaffEvaluationData.metricNames[metric.key]}：" +
                            "${metricLabel(metric)}\n前期：${previous?.let(::metricLabel) ?: "未记录"}"
                    )
                )
                advanced(
                    this,
                    "指标解释 · ${NativeStaffEvaluationData.metricNames[metric.key]}"
                ) {
                    addView(label(metric.definition))
                    addView(label("有效样本 ${metric.sampleCount} 项"))
                    // Source records are listed only with the canReadSources capability; the
                    // definition and sample count are always shown.
                    if (row.capabilities.can("canReadSources")) {
                        metric.sources.forEach { addView(label(sourceLabel(it))) }
                    }
                }
            }
            advanced(this, "值班覆盖与比较期间") {
                addView(label("前期：${periodLabel(row.previous)}"))
                addView(label("前期${scoreLabel(row.previousScore)}"))
                // Known and unknown coverage are read from the coverage object as seconds and
                // formatted by duration.
                val known = NativePrivatePanelData.number(row.coverage, "knownSeconds")
                val unknown = NativePrivatePanelData.number(row.coverage, "unknownSeconds")
                addView(
                    label(
                        "可证明覆盖：${duration(known)}\n未知历史：${duration(unknown)}"
                    )
                )
                addView(
                    label(
                        "在线或前台活跃不等于值班；旧迁移状态不补算历史。"
                    )
                )
            }
        }
        card().apply {
            addView(label("本地规则建议", 18f))
            addView(label(NativePrivatePanelData.text(row.suggestion, "text")))
            advanced(this, "来源与限制") {
                addView(label("引擎：本地公开规则，未调用云模型"))
                // The limitations array is optional; when it is absent nothing is added.
                row.suggestion.optJSONArray("limitations")?.let { limitations ->
                    for (index in 0 until limitations.length()) {
                        addView(label(limitations.getString(index)))
                    }
                }
                if (row.exclusions.contains("verified_complaints_unsupported")) {
                    addView(label("未接入独立核实投诉，不按投诉词扣分。"))
                }
                addView(label("评分不自动处罚、扣款、撤权或转移客户。收款文字与票图不用于认定到账。"))
            }
        }
        // Each of the three decision sections is drawn only when its JSON object is present.
        decisionCard("店主人工决定", row.ownerDecision)
        decisionCard("员工本人说明", row.staffExplanation)
        decisionCard("独立最终复核", row.review)
        if (row.events.isNotEmpty()) {
            advanced(card(), "版本与动作记录") {
                row.events.forEach {
                    // Both singular and plural action names map to one label, and anything else
                    // falls back to a generic version entry.
                    val action = when (it.optString("action")) {
                        "generated" -> "生成报告"
                        "confirm", "confirmed" -> "人工确认"
                        "explanation", "explanations" -> "员工说明"
                        "review", "reviewed", "reviews" -> "独立复核"
                        else -> "版本动作"
                    }
                    addView(
                        label(
                            "$action · ${
                                NativeStaffEvaluationData.displayTime(
                                    NativePrivatePanelData.text(it, "at")
                                )
                            }"
                        )
                    )
                }
            }
        }
    }

    /**
     * Fields are shown only when they are strings, so an absent or non-text value adds no line.
     */
    private fun decisionCard(title: String, value: JSONObject?) {
        value?.let { decision ->
            advanced(card(), title) {
                (decision.opt("at") as? String)?.let {
                    addView(label(NativeStaffEvaluationData.displayTime(it)))
                }
                decision.optString("decision").takeIf { it.isNotBlank() }?.let {
                    addView(
                        label(
                            when (it) {
                                "upheld" -> "维持"
                                "amended" -> "调整"
                                "overturned" -> "推翻"
                                "accepted" -> "采用"
                                "partially_accepted" -> "部分采用"
                                "rejected" -> "不采用"
                                else -> "已记录的人工决定"
                            }
                        )
                    )
                }
                (decision.opt("reason") as? String)?.let { addView(label(it)) }
                (decision.opt("text") as? String)?.let { addView(label(it)) }
                // A score key holding null or a non-number shows "not scored" rather than a
                // number.
                if (decision.has("score")) {
                    val score = decision.opt("score") as? Number
                    addView(
                        label(
                            if (score == null) "人工未评分" else "人工评分 ${format(score)} 分"
                        )
                    )
                }
            }
        }
    }

    /**
     * The form is prefilled with any earlier explanation text and posts the "explanations" action.
     */
    private fun explain(row: NativeStaffEvaluationReport) {
        val view = form()
        val text = field(
            view,
            "本人说明",
            row.staffExplanation?.optString("text").orEmpty(),
            2000
        )
        confirm("提交本人说明", view, "提交") {
            command(row, "explanations", text.text.toString())
        }
    }

    private fun decision(row: NativeStaffEvaluationReport, review: Boolean) {
        val view = form()
        // Linked maps keep insertion order, so the spinner position maps back to the decision key
        // through elementAt.
        val decisionChoices = if (review) {
            linkedMapOf(
                "upheld" to "维持",
                "amended" to "调整",
                "overturned" to "推翻"
            )
        } else {
            linkedMapOf(
                "accepted" to "采用",
                "partially_accepted" to "部分采用",
                "rejected" to "不采用"
            )
        }
        val decisionSpinner = Spinner(this).apply {
            minimumHeight = dp(48)
            adapter = ArrayAdapter(
                this@NativeStaffEvaluationsActivity,
                android.R.layout.simple_spinner_dropdown_item,
                decisionChoices.values.toList()
            )
        }
        view.addView(decisionSpinner)
        val reason = field(view, "理由（必须填写）", max = 2000)
        val includeScore = CheckBox(this).apply {
            text = "单独记录人工评分"
            textSize = 16f
            minHeight = dp(48)
        }
        view.addView(includeScore)
        val score = field(view, "人工分数0—100（留空记录不评分）", max = 6).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        confirm(if (review) "独立复核" else "人工确认", view, "提交") {
            // A blank entry means no score; text that is not a number throws with the 0–100
            // prompt, e.g. "85.5" becomes 85.5.
            val typedScore = score.text.toString().takeIf { it.isNotBlank() }?.let {
                checkNotNull(it.toDoubleOrNull()) { "请输入0—100分" }
            }
            command(
                row,
                if (review) "reviews" else "confirm",
                reason.text.toString(),
                decisionChoices.keys.elementAt(decisionSpinner.selectedItemPosition),
                typedScore,
                includeScore.isChecked
            )
        }
    }

    private fun command(
        row: NativeStaffEvaluationReport,
        action: String,
        text: String,
        decision: String? = null,
        score: Number? = null,
        includeScore: Boolean = false
    ) {
        // Absent decision and score are sent as JSON null so the keys are always present in the
        // body.
        val body = JSONObject()
            .put("text", text)
            .put("decision", decision ?: JSONObject.NULL)
            .put("includeScore", includeScore)
            .put("score", score ?: JSONObject.NULL)
        // The operation id is keyed on the action, report id and report version together with the
        // body.
        val operationId = operations.id(
            "evaluation-$action",
            row.id,
            row.version,
            body
        )
        val operation = NativeStaffEvaluationData.action(
            row,
            action,
            operationId,
            text,
            decision,
            score,
            includeScore
        )
        // Explanations always use the personal endpoint, while the other actions use the store
        // path from the report's own storeId.
        val path = if (action == "explanations") {
            "/api/business/my-staff-evaluations/${row.id}/explanations"
        } else "/api/business/stores/${row.storeId}/staff-evaluations/${row.id}/$action"
        write {
            val result = objectCall(path, "POST", operation)
            val ack = NativeStaffEvaluationData.acknowledgement(
                result,
                row.storeId,
                row.id
            )
            // As in generation, a report with a period is parsed and anything else is kept as a
            // pending acknowledgement.
            if (result.getJSONObject("report").has("period")) {
                NativeStaffEvaluationData.report(result, if (personal) 0L else storeId, personal)
            } else {
                acknowledgement = ack
            }
            "评价动作已记录"
        }
    }

    /**
     * Both ends use displayTime, and the label states that the end moment is excluded.
     */
    private fun periodLabel(period: NativeStaffEvaluationPeriod): String =
        "${NativeStaffEvaluationData.displayTime(period.from)} 至 " +
            "${NativeStaffEvaluationData.displayTime(period.to)}（北京时间，截止时刻不含在内）"

    private fun scoreLabel(score: Number?): String =
        score?.let { "规则建议 ${format(it)} 分" } ?: "样本不足或未评分"

    /**
     * Seconds are shown as a duration, counts get a 项 suffix, and any other unit shows the bare
     * number; a null value means too few valid samples.
     */
    private fun metricLabel(metric: NativeStaffEvaluationMetric): String {
        val value = metric.value ?: return "有效样本不足，未知"
        return if (metric.unit == "seconds") {
            duration(value.toLong())
        } else "${format(value)}${if (metric.unit == "count") "项" else ""}"
    }

    /**
     * Hours are not wrapped at a day, e.g. 3725 gives 1小时2分5秒 and 90000 gives 25小时0分0秒.
     */
    private fun duration(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val remainder = seconds % 60
        return "${hours}小时${minutes}分${remainder}秒"
    }

    /**
     * Going through toString avoids binary double expansion, and stripping zeros turns 85.50 into
     * "85.5" and 100.0 into "100".
     */
    private fun format(value: Number): String =
        BigDecimal(value.toString()).stripTrailingZeros().toPlainString()

    /**
     * Only numeric ids are kept, so {ticketId: 12, messageId: "x"} gives "任务 12", and when no id
     * matches the fallback text is shown.
     */
    private fun sourceLabel(source: JSONObject): String {
        val parts = listOf(
            "ticketId" to "任务",
            "messageId" to "消息",
            "eventId" to "事件",
            "dutyEventId" to "值班事件",
            "conversationId" to "会话"
        ).mapNotNull { (field, label) ->
            source.opt(field).let { it as? Number }?.let { "$label ${it.toLong()}" }
        }.joinToString(" · ")
        return parts.ifBlank { "已留存可核验的记录来源" }
    }

    companion object {
        /**
         * Builds the extras that onCreate reads; omitted arguments default to 0 or false.
         */
        fun intent(
            context: Context,
            storeId: Long = 0L,
            reportId: Long = 0L,
            personal: Boolean = false,
            staffId: Long = 0L
        ): Intent = Intent(context, NativeStaffEvaluationsActivity::class.java)
            .putExtra("store_id", storeId)
            .putExtra("report_id", reportId)
            .putExtra("personal", personal)
            .putExtra("staff_id", staffId)
    }
}
