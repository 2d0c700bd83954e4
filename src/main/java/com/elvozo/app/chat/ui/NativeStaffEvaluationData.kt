/*
 * Checks and parses the server's staff-evaluation JSON into typed access, report and page models,
 * and builds the JSON bodies for generating reports and acting on them. Parsing goes from page()
 * or acknowledgement() down to report(), then to period(), metrics() and score(). Any field that
 * breaks the contract throws, so a malformed response yields no partial model. The request
 * builders check against values the parsers returned: the capabilities and version from a parsed
 * report, and serverNowMs from an access or page.
 */
package com.elvozo.app.chat.ui

import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONObject

internal object NativeStaffEvaluationData {
    /**
     * Insertion order is kept; its keys are the only metric names metrics() accepts.
     */
    val metricNames: LinkedHashMap<String, String> = linkedMapOf(
        "receptions" to "接待数量",
        "completedTasks" to "责任内任务完成",
        "customerConfirmations" to "客户明确核对",
        "handoffsAccepted" to "确认交接",
        "handoffWaitMedianSeconds" to "交接等待中位数",
        "humanResponseMedianSeconds" to "真人首响中位数",
        "onDutySeconds" to "已证明在岗时长",
        "overdueResponsibleTasks" to "责任内超期待办"
    )
    /**
     * Its keys are the only report statuses acknowledgement() and report() accept.
     */
    val statusNames: Map<String, String> = mapOf(
        "ready" to "待人工确认",
        "confirmed" to "已人工确认",
        "explanation_submitted" to "员工已说明",
        "reviewed" to "已独立复核"
    )

    /**
     * Ids must be positive, so zero or a negative id fails require().
     */
    private fun id(raw: JSONObject, key: String) =
        NativePrivatePanelData.number(raw, key).also { require(it > 0) }

    /**
     * An absent key and a JSON null both give null, and a non-number value raises an error. The
     * magnitude check rejects NaN and both infinities, because NaN fails every comparison and
     * infinity exceeds Double.MAX_VALUE.
     */
    private fun numberOrNull(raw: JSONObject, key: String): Number? = when {
        !raw.has(key) || raw.isNull(key) -> null
        else -> (raw.opt(key) as? Number ?: error("服务器指标格式错误：$key"))
            .also { require(abs(it.toDouble()) <= Double.MAX_VALUE) }
    }

    /**
     * The range is inclusive, so 0 and 100 pass and 100.5 fails.
     */
    private fun score(raw: JSONObject): Number? = numberOrNull(raw, "score")?.also {
        val value = it.toDouble()
        require(value in 0.0..100.0)
    }

    /**
     * A flag is set only when the JSON value is the boolean true; the string "true" leaves it
     * false.
     */
    fun access(raw: JSONObject): NativeStaffEvaluationAccess {
        val caps = raw.optJSONObject("capabilities")
        val generate = caps?.opt("canGenerate") == true
        val manage = caps?.opt("canViewTeam") == true
        val staff = NativePrivatePanelData.objects(raw, "staff").map {
            NativeStaffEvaluationCandidate(
                id(it, "userId"),
                NativePrivatePanelData.text(it, "displayName"),
                NativePrivatePanelData.text(it, "status")
            )
        }
        // Without either capability, only an empty staff list is allowed.
        require(generate || manage || staff.isEmpty()) { "无人员权限时不能返回团队名单" }
        return NativeStaffEvaluationAccess(
            generate, manage, staff, NativePrivatePanelData.number(raw, "serverNowMs")
        )
    }

    /**
     * Checks a report response against the store, and the report id when one is given, and returns
     * the id with its status.
     */
    fun acknowledgement(
        raw: JSONObject,
        expectedStore: Long,
        expectedId: Long? = null
    ): Pair<Long, String> {
        val r = raw.getJSONObject("report"); val rid = id(r, "id")
        require(id(r, "storeId") == expectedStore && (expectedId == null || rid == expectedId))
        // Called only for its check; the result is discarded.
        NativePrivatePanelData.number(r, "version")
        val status = NativePrivatePanelData.text(r, "status")
        require(status in statusNames); val caps = r.optJSONObject("capabilities")
        // A report without "period" is taken as a minimal reply, which must not grant any of these
        // read or action capabilities.
        if (!r.has("period")) require(
            sequenceOf(
                "canViewTeam", "canConfirm", "canExplain", "canReview", "canReadSources"
            ).none { caps?.opt(it) == true }
        ) { "最少确认响应不能带报告读取能力" }
        return rid to status
    }

    /**
     * The length is computed from the instants, so the offsets written in from and to don't
     * matter. It must be 1 to 7,948,800 seconds (92 × 86,400) and equal the server's own "seconds"
     * value.
     */
    private fun period(raw: JSONObject): NativeStaffEvaluationPeriod {
        val from = NativePrivatePanelData.text(raw, "from")
        val to = NativePrivatePanelData.text(raw, "to")
        val actual = Duration.between(
            OffsetDateTime.parse(from).toInstant(), OffsetDateTime.parse(to).toInstant()
        ).seconds
        require(actual in 1L..7_948_800L && actual == NativePrivatePanelData.number(raw, "seconds")) {
            "评价期间长度不一致"
        }
        // The period must declare exactly this zone string.
        require(
            raw.opt("timeZone") == "Asia/Shanghai"
        ); return NativeStaffEvaluationPeriod(from, to, actual)
    }

    /**
     * Keys come in raw.keys() order, not in metricNames order. Source refs are dropped unless the
     * caller may read sources.
     */
    private fun metrics(raw: JSONObject, readSources: Boolean) =
        raw.keys().asSequence().map { key ->
            require(
                key in metricNames
            ) { "服务器返回未知工作指标" }
            val item = raw.getJSONObject(key)
            NativeStaffEvaluationMetric(
                key,
                numberOrNull(item, "value"),
                NativePrivatePanelData.text(item, "unit"),
                NativePrivatePanelData.number(item, "sampleCount"),
                NativePrivatePanelData.text(item, "status"),
                NativePrivatePanelData.text(item, "definition"),
                if (readSources) NativePrivatePanelData.objectsOrEmpty(item, "sourceRefs")
                else emptyList()
            )
        }.toList()

    fun report(
        raw: JSONObject,
        expectedStore: Long = 0,
        personal: Boolean = false
    ): NativeStaffEvaluationReport {
        val report = raw.getJSONObject("report"); val store = id(report, "storeId")
        // An expectedStore of 0 turns the store check off. It is the default, and page() passes it
        // through.
        require(expectedStore == 0L || store == expectedStore); val capabilities =
            NativeStaffEvaluationCapabilities(report.optJSONObject("capabilities") ?: JSONObject())
        // Reads as !personal || (both false): a personal report may hold neither team-view nor
        // source-read capability.
        require(
            !personal || !capabilities.can(
                "canViewTeam"
            ) && !capabilities.can("canReadSources")
        ) {
            "本人评价不能包含店方审查能力"
        }
        val period = period(report.getJSONObject("period")); val p =
            report.getJSONObject("comparison").getJSONObject("period"); val prior =
            period(p)
        // The comparison period must end at the exact instant the current one starts and be just
        // as long. 16:00Z and 00:00+08:00 of the next day count as the same instant.
        require(
            prior.seconds == period.seconds && OffsetDateTime.parse(prior.to)
                .toInstant() == OffsetDateTime.parse(period.from).toInstant()
        ) {
            "对比必须是紧邻的等时长期间"
        }
        val status = NativePrivatePanelData.text(report, "status")
        require(status in statusNames)
        val ai = report.getJSONObject("aiSuggestion")
        require(
            ai.opt("engine") == "local_rules" && ai.opt("model") == JSONObject.NULL
        ) { "评价引擎与当前合同不一致" }
        // Only these two literal values are accepted; a missing or other status raises an error.
        val comparable = when (report.getJSONObject("comparison").getJSONObject("delta").opt("status")) {
            "comparable" -> true
            "not_comparable" -> false
            else -> error("比较覆盖状态不可用")
        }
        return NativeStaffEvaluationReport(
            id(report, "id"), store, id(report, "staffUserId"), NativePrivatePanelData.text(
                report,
                "staffDisplayName"
            ),
            NativePrivatePanelData.number(report, "version"), status, period, prior,
            metrics(
                report.getJSONObject("metrics"), capabilities.can("canReadSources")
            ), metrics(
                report.getJSONObject("comparison").getJSONObject("metrics"),
                capabilities.can("canReadSources")
            ), comparable,
            score(
                report
            ), score(report.getJSONObject("comparison")), report.getJSONObject("coverage"),
            NativePrivatePanelData.strings(
                report,
                "exclusions"
            ), ai, report.optJSONObject("ownerDecision"),
            report.optJSONObject("staffExplanation"), report.optJSONObject("review"),
            NativePrivatePanelData.objectsOrEmpty(report, "events"), capabilities
        )
    }

    /**
     * Parses a list page of reports, holding each one to the same store and personal rules.
     */
    fun page(
        raw: JSONObject,
        store: Long = 0,
        personal: Boolean = false
    ): NativeStaffEvaluationPage {
        val reports =
            NativePrivatePanelData.objects(raw, "reports").map { report(JSONObject().put("report", it), store, personal) }
        // Two reports sharing one id fail the page.
        require(reports.map {
            it.id
        }.distinct().size == reports.size)
        val caps = raw.optJSONObject("capabilities")
        return NativeStaffEvaluationPage(
            reports, raw.takeIf {
                it.has(
                "nextBeforeId"
            ) && !it.isNull("nextBeforeId")
            }?.let { id(it, "nextBeforeId") },
            !personal && caps?.opt("canGenerate") == true,
            !personal && caps?.opt("canViewTeam") == true,
            NativePrivatePanelData.number(raw, "serverNowMs")
        )
    }

    /**
     * Builds the body of a generation request, always asking for a comparison with the previous
     * period.
     */
    fun generation(
        staffId: Long,
        from: String,
        to: String,
        operation: String,
        serverNowMs: Long
    ): JSONObject {
        require(staffId > 0 && operation.isNotBlank())
        val s = OffsetDateTime.parse(from).toInstant(); val e =
            OffsetDateTime.parse(to).toInstant(); val seconds = Duration.between(s, e).seconds
        // 1..<7_948_801 is the same bound period() uses on parsed reports. The end may not be
        // later than the server clock, so serverNowMs should come from a recent response.
        require(
            seconds in 1L..<7_948_801L && e.toEpochMilli() <= serverNowMs
        ) { "请选择不超过92天、截止不晚于服务器当前时间的期间" }
        return JSONObject().put("staffUserId", staffId).put("from", from).put("to", to)
            .put("comparePrevious", true).put("operationId", operation)
    }

    /**
     * Builds the body for confirm, explain or review. It carries the report's version and is
     * allowed only when that report grants the matching capability.
     */
    fun action(
        row: NativeStaffEvaluationReport,
        action: String,
        operation: String,
        text: String,
        decision: String? = null,
        score: Number? = null,
        includeScore: Boolean = false
    ): JSONObject {
        val cap = when (action) {
            "confirm" -> "canConfirm"; "explanations" -> "canExplain"; "reviews" -> "canReview"
            else -> error("不支持的评价动作")
        }
        // Length counts UTF-16 units, so 2,000 characters outside the BMP would exceed the limit.
        require(
            row.capabilities.can(cap) && operation.isNotBlank() && text.isNotBlank() &&
                text.length <= 2_000
        ) { "当前无权操作或说明为空" }
        val out = JSONObject().put("version", row.version).put("operationId", operation)
        // Explanations carry only text, never a decision or score.
        if (action == "explanations") {
            require(
                decision == null && !includeScore
            ); return out.put("text", text)
        }
        // Confirm and review accept different decision sets; a null or foreign decision fails.
        val values = if (action == "confirm") setOf(
            "accepted", "partially_accepted", "rejected"
        ) else setOf("upheld", "amended", "overturned")
        require(decision in values); out.put("decision", decision).put("reason", text)
        // With includeScore set, a null score is sent as an explicit JSON null, not left out.
        if (includeScore) {
            require(
                score == null || score.toDouble().let {
                    it.isFinite() && it in 0.0..100.0
                }
            ); out.put("score", score ?: JSONObject.NULL)
        }; return out
    }

    /**
     * Reads a local date-time without offset as Shanghai time and returns an ISO string with a
     * +08:00 offset.
     */
    fun wire(local: String) =
        LocalDateTime.parse(local).atZone(ZoneId.of("Asia/Shanghai")).toOffsetDateTime().toString()

    /**
     * Moves the instant into Shanghai time before formatting, so 01:30Z shows as 09:30.
     */
    fun displayTime(value: String): String =
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm"))
}
