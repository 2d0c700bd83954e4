/*
 * An Android screen for governance: users report accounts or groups, view sanctions against them,
 * appeal, and review cases and appeals, all against one REST root. A single field `view`, with
 * `itemId` and the paging cursor `beforeId`, selects the page; `go` sets them and `reload` fetches
 * capabilities plus that page's JSON, then hands the parsed result to the matching render method.
 * Writes go through `writeAction` or `write`, each payload first passed through
 * `NativeGovernanceData.operation` with the shared `operations` book and a key, target id and
 * version. Image evidence is a two-step flow: a form stores an `ImageDraft`, the document picker
 * returns a Uri, and `onResume` uploads them together.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Governance panel on top of NativePrivatePanelActivity; subclasses can switch it into a
 * restricted, own-cases-only mode by overriding `restricted` and the path and call hooks.
 */
open class NativeGovernanceActivity : NativePrivatePanelActivity() {
    companion object { @JvmStatic fun intent(context: Context): Intent = Intent(context, NativeGovernanceActivity::class.java) }

    /**
     * When true, home hides reporting, "my reports" and review entries, own paths use rootPath
     * without "/me", and permission polling is turned off.
     */
    protected open val restricted: Boolean = false
    override val preserveConflictDraft = true
    override fun panelIdentityRevision() = AuthStore.identityRevision()
    override val needsPermissionPolling: Boolean get() = !restricted

    /**
     * Every request in this class is built from rootPath and sent through governanceCall, so
     * overriding these two redirects the whole panel.
     */
    internal open val rootPath: String get() = "/api/business/governance"
    protected open val panelTitle: String = "处置与申诉"
    internal open suspend fun governanceCall(path: String, method: String = "GET", payload: JSONObject? = null): JSONObject = objectCall(path, method, payload)
    @Throws(IOException::class) internal open fun governanceDownload(path: String): Response = ChatGraph.api.download(path)
    /**
     * Example: unrestricted gives "/api/business/governance/me"; restricted gives
     * "/api/business/governance" unchanged.
     */
    internal fun ownPath(): String = if (restricted) rootPath else "$rootPath/me"
    private val operations = NativeTaskOperationBook()
    private val drafts = NativeUserDrafts()
    /**
     * Refreshed on every reload and read again by list pages to decide whether the report button
     * appears.
     */
    private var capabilities: NativeGovernanceCapabilities? = null
    /**
     * Current page key; one of the strings handled in reload, saved across recreation together
     * with itemId and beforeId.
     */
    private var view = "home"
    private var itemId = 0L
    /**
     * Paging cursor for list pages; null means the newest page.
     */
    private var beforeId: Long? = null
    /**
     * Pending upload state: the draft is set when the picker opens, the Uri when it returns; both
     * must be present for onResume to upload.
     */
    private var imageDraft: ImageDraft? = null
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = savedInstanceState?.getString("view") ?: "home"
        // Bundle.getLong yields 0 for a missing key, so a fresh start and a saved "no item" both
        // become 0.
        itemId = savedInstanceState?.getLong("itemId") ?: 0L
        // Only a positive saved cursor is kept, because the save step skips the key when beforeId
        // is null and a missing key reads back as 0.
        beforeId = savedInstanceState?.getLong("beforeId")?.takeIf { it > 0L }
        page(panelTitle)
    }
    override fun onSaveInstanceState(out: Bundle) { out.putString("view", view); out.putLong("itemId", itemId); beforeId?.let { out.putLong("beforeId", it) }; super.onSaveInstanceState(out) }
    /**
     * The pending fields are cleared before uploading so that a later resume cannot send the same
     * image twice; nothing happens unless isPanelActive reports true.
     */
    override fun onResume() { super.onResume(); val uri = imageUri; val draft = imageDraft; if (uri != null && draft != null && isPanelActive()) { imageUri = null; imageDraft = null; uploadImage(draft, uri) } }
    override fun onDestroy() { imageDraft = null; imageUri = null; operations.clear(); drafts.clear(); super.onDestroy() }
    override fun clearPrivateData() { capabilities = null }
    /**
     * Drops the pending image and every saved text draft, but leaves capabilities and the
     * operation book alone.
     */
    override fun accessDenied() { imageDraft = null; imageUri = null; drafts.clear() }
    /**
     * The parsed capabilities are thrown away; this check depends only on whether the request and
     * parse complete.
     */
    override suspend fun revalidatePanelAccess() { NativeGovernanceData.capabilities(governanceCall("$rootPath/capabilities")) }

    /**
     * Capabilities and page data load in one work block and arrive together as a pair, so the home
     * buttons and the page always match one fetch. An unknown view throws inside the work block,
     * before anything renders, which is why the render `when` needs no else branch.
     */
    override fun reload() {
        read(work = {
            val latest = NativeGovernanceData.capabilities(governanceCall("$rootPath/capabilities"))
            latest to when (view) {
                "home" -> JSONObject()
                "reports" -> governanceCall("$rootPath/me/reports${query()}")
                "report" -> governanceCall("$rootPath/me/reports/$itemId")
                "cases" -> governanceCall("${ownPath()}/cases${query()}")
                "case" -> governanceCall("${ownPath()}/cases/$itemId")
                "review-cases" -> governanceCall("$rootPath/review/cases${query()}")
                "review-case" -> governanceCall("$rootPath/review/cases/$itemId")
                "review-appeals" -> governanceCall("$rootPath/review/appeals${query()}")
                "review-appeal" -> governanceCall("$rootPath/review/appeals/$itemId")
                "appeal" -> governanceCall("${ownPath()}/appeals/$itemId")
                else -> error("未知治理页面")
            }
        }) { (capabilities, data) ->
            this.capabilities = capabilities
            when (view) {
                "home" -> renderHome(capabilities)
                "reports" -> renderReports(NativeGovernanceData.page(data))
                "report" -> renderReport(NativeGovernanceData.report(data))
                "cases" -> renderCases(NativeGovernanceData.page(data))
                "case" -> renderCase(NativeGovernanceData.case(data), false)
                "review-cases" -> renderReviewCases(NativeGovernanceData.page(data))
                "review-case" -> renderCase(NativeGovernanceData.case(data, true), true)
                "review-appeals" -> renderReviewAppeals(NativeGovernanceData.page(data))
                "review-appeal" -> renderAppeal(NativeGovernanceData.appeal(data, true), true)
                "appeal" -> renderAppeal(NativeGovernanceData.appeal(data), false)
            }
        }
    }

    /**
     * Example: beforeId 512 gives "?limit=20&beforeId=512"; null gives "?limit=20".
     */
    private fun query(): String = "?limit=20" + (beforeId?.let { "&beforeId=$it" }.orEmpty())
    /**
     * Every navigation resets the item and cursor unless given, then reloads; calling go("cases")
     * from a later page therefore returns to the newest page.
     */
    internal fun go(next: String, id: Long = 0L, before: Long? = null) { view = next; itemId = id; beforeId = before; reload() }
    /**
     * Maps a server state to display text; a state not in the table is shown as the raw string.
     */
    private fun title(state: String) = mapOf(
        "pending" to "待人工处理", "processing" to "人工处理中", "decided" to "已决定", "active" to "限制中", "released" to "本案限制已解除",
        "accepted" to "申诉成立", "rejected" to "申诉不成立", "available" to "当前可用", "restricted" to "当前受限", "unavailable" to "当前仍不可用"
    )[state] ?: state

    private fun renderHome(cap: NativeGovernanceCapabilities) {
        val root = card()
        root.addView(label(if (restricted) "本人处置与申诉" else "平台人工治理", 18f))
        if (!cap.enabled) root.addView(label("治理写入当前未开放；已有处置仍可按当前权限查看。"))
        if (!restricted && cap.canReport) root.addView(primaryButton("提交举报") { newReport(cap) })
        if (!restricted) root.addView(button("我的举报") { go("reports") })
        if (cap.canListOwnCases) root.addView(button("我的处置") { go("cases") })
        if (!restricted && cap.canReview) root.addView(button("案件审核") { go("review-cases") })
        if (!restricted && cap.canReview) root.addView(button("申诉审核") { go("review-appeals") })
        advanced(root, "处理原则") { it.addView(label("举报只进入人工复核，不会自动处罚。申诉必须由无利益冲突的另一名审核员处理，只能解除本案限制。")) }
    }

    private fun renderReports(page: NativeGovernancePage) {
        val root = card()
        root.addView(label("我的举报", 18f))
        root.addView(button("返回") { go("home") })
        if (capabilities?.canReport == true) root.addView(primaryButton("提交举报") { newReport(checkNotNull(capabilities)) })
        page.items.forEach { raw ->
            val row = NativeGovernanceData.report(raw)
            // A report's case status, once present, is shown in preference to the report's own
            // status.
            root.addView(button("${title(row.caseStatus ?: row.status)} · ${row.title}") { go("report", row.id) })
        }
        if (page.items.isEmpty()) root.addView(label("当前没有本人举报"))
        paging(root, page, "reports")
    }

    private fun renderReport(row: NativeGovernanceReport) {
        val root = card()
        root.addView(label(row.title, 18f)); root.addView(label(row.text)); root.addView(label("${title(row.caseStatus ?: row.status)} · ${row.target.name}"))
        root.addView(button("返回举报列表") { go("reports") })
        // The remove lambda is always passed, so renderEvidence puts a remove button on each item;
        // the permission check inside decides whether a click sends the DELETE, which carries the
        // report version.
        renderEvidence("本人提交材料", row.evidence, open = { evidenceId -> showImage("$rootPath/me/reports/${row.id}/evidence/$evidenceId/content") }) { evidence ->
            if (row.can("canRemoveEvidence")) writeAction("report-remove", row.id, row.version, JSONObject().put("reportVersion", row.version), "$rootPath/me/reports/${row.id}/evidence/${evidence.id}", "DELETE", "材料已移除")
        }
        // The upload button sits in its own card below the evidence list and passes the report
        // version into the image draft.
        if (row.can("canUploadEvidence")) card().addView(primaryButton("上传PNG/JPEG材料") { chooseImage("report", row.id, row.version) })
    }

    private fun renderCases(page: NativeGovernancePage) {
        val root = card(); root.addView(label("我的处置", 18f)); root.addView(button("返回") { go("home") })
        page.items.forEach { raw -> val row = NativeGovernanceData.`case`(raw); root.addView(button("${row.target.name} · ${title(row.restrictionStatus ?: row.status)}") { go("case", row.id) }) }
        if (page.items.isEmpty()) root.addView(label("当前没有本人有权查看的处置"))
        paging(root, page, "cases")
    }

    /**
     * The review flag picks full evidence and the internal reason from the raw JSON; the owner
     * sees only publicEvidence and the public reason.
     */
    private fun renderCase(row: NativeGovernanceCase, review: Boolean) {
        val root = card(); root.addView(label(row.target.name, 18f)); root.addView(label(row.publicReason ?: "尚无公开处理理由")); root.addView(label("${title(row.status)} · ${title(row.effectiveState)}"))
        if (review) NativePrivatePanelData.optionalText(row.raw, "internalReason")?.let { root.addView(label("内部复核说明：$it")) }
        root.addView(button("返回") { go(if (review) "review-cases" else "cases") })
        renderEvidence(if (review) "本案证据" else "公开证据", if (review) row.evidence else row.publicEvidence, open = { evidenceId -> showImage("${if (review) "$rootPath/review" else ownPath()}/cases/${row.id}/evidence/$evidenceId/content") })
        // An existing appeal is opened instead of offering a new one; a new appeal needs both no
        // appealId and the canAppeal permission.
        if (!review && row.appealId != null) card().addView(primaryButton("查看申诉") { go("appeal", row.appealId) })
        if (!review && row.appealId == null && row.can("canAppeal")) card().addView(primaryButton("提交申诉") { newAppeal(row) })
        if (review) reviewCaseActions(row)
    }

    private fun renderAppeal(row: NativeGovernanceAppeal, review: Boolean) {
        val root = card(); root.addView(label(title(row.status), 18f)); root.addView(label(row.text)); root.addView(label(row.publicReason ?: "等待人工复核"))
        if (review) NativePrivatePanelData.optionalText(row.raw, "internalReason")?.let { root.addView(label("内部说明：$it")) }
        // Without review the back target is the case list, since an owner reaches an appeal from
        // its case.
        root.addView(button("返回") { go(if (review) "review-appeals" else "cases") })
        val messages = card(); messages.addView(label("补充说明", 18f))
        row.messages.forEach { message -> messages.addView(label("${NativePrivatePanelData.text(message, "displayName")}：${NativePrivatePanelData.text(message, "text")}")) }
        // Reply drafts are kept under the textForm key and removed by writeAction only after the
        // POST succeeds.
        if (!review && row.can("canReply")) messages.addView(primaryButton("追加说明") {
            textForm("追加申诉说明", "说明内容", 4000) { value, draft -> writeAction("appeal-message", row.id, row.version, JSONObject().put("appealVersion", row.version).put("text", value), "${ownPath()}/appeals/${row.id}/messages", "POST", "说明已提交", draft = draft) }
        })
        renderEvidence("申诉材料", row.evidence, open = { evidenceId -> showImage("${if (review) "$rootPath/review" else ownPath()}/appeals/${row.id}/evidence/$evidenceId/content") }) { evidence ->
            if (!review && row.can("canRemoveEvidence")) writeAction("appeal-remove", row.id, row.version, JSONObject().put("appealVersion", row.version), "${ownPath()}/appeals/${row.id}/evidence/${evidence.id}", "DELETE", "材料已移除")
        }
        if (!review && row.can("canUploadEvidence")) card().addView(primaryButton("上传PNG/JPEG申诉材料") { chooseImage("appeal", row.id, row.version) })
        if (review) reviewAppealActions(row)
    }

    private fun renderReviewCases(page: NativeGovernancePage) {
        val root = card(); root.addView(label("案件审核", 18f)); root.addView(button("返回") { go("home") })
        page.items.forEach { raw ->
            // The parsed summary is discarded; the row's fields are read from the raw object
            NativeGovernanceData.caseSummary(raw)
            // The id and caseVersion come from the raw row; getLong throws JSONException if either
            // is absent, failing the whole render.
            val id = raw.getLong("id")
            val version = raw.getLong("caseVersion")
            root.addView(label("${raw.getJSONObject("target").getString("name")} · ${title(raw.getString("status"))}"))
            root.addView(button("查看") { go("review-case", id) })
            // Claim is offered only for unclaimed cases; on success writeAction switches to the
            // review-case page for the same id.
            if (!raw.getBoolean("claimed")) root.addView(primaryButton("认领") { writeAction("case-claim", id, version, JSONObject().put("caseVersion", version), "$rootPath/review/cases/$id/claim", "POST", "案件已认领", "review-case") })
        }
        if (page.items.isEmpty()) root.addView(label("当前没有可处理案件"))
        paging(root, page, "review-cases")
    }

    private fun renderReviewAppeals(page: NativeGovernancePage) {
        val root = card(); root.addView(label("申诉审核", 18f)); root.addView(button("返回") { go("home") })
        page.items.forEach { raw ->
            // The parsed summary is discarded; the row's fields are read from the raw object
            NativeGovernanceData.appealSummary(raw)
            val id = raw.getLong("id")
            val version = raw.getLong("appealVersion")
            root.addView(label("${raw.getJSONObject("target").getString("name")} · ${title(raw.getString("status"))}"))
            root.addView(button("查看") { go("review-appeal", id) })
            // Unlike cases, the appeal claim button depends on status being "pending", not on a
            // claimed flag.
            if (raw.getString("status") == "pending") root.addView(primaryButton("认领") { writeAction("appeal-claim", id, version, JSONObject().put("appealVersion", version), "$rootPath/review/appeals/$id/claim", "POST", "申诉已认领", "review-appeal") })
        }
        if (page.items.isEmpty()) root.addView(label("当前没有无冲突且可处理的申诉"))
        paging(root, page, "review-appeals")
    }

    /**
     * "下一页" moves to the server-given nextBeforeId; "返回最新" appears whenever a cursor is set and
     * calls go without one, clearing it.
     */
    private fun paging(root: LinearLayout, page: NativeGovernancePage, next: String) {
        if (page.hasMore) root.addView(button("下一页") { go(next, 0L, page.nextBeforeId) })
        if (beforeId != null) root.addView(button("返回最新") { go(next) })
    }

    private fun newReport(cap: NativeGovernanceCapabilities) {
        // The LinkedHashMap keeps insertion order, so a spinner position indexes the same entry in
        // keys; position 0 sends "user".
        val root = form(); val types = linkedMapOf("user" to "账号", "group" to "普通私群")
        val typeSpinner = spinner(root, types.values.toList()); val number = field(root, "彩枢号或群号", max = 80); val rules = cap.rules
        val ruleSpinner = spinner(root, rules.map { it.getString("label") }); val reportTitle = field(root, "标题", max = 120); val text = field(root, "说明", max = 4000)
        confirm("提交人工举报", root, "提交") {
            // require rejects a blank number, title or text before any request is built.
            require(number.text.isNotBlank() && reportTitle.text.isNotBlank() && text.text.isNotBlank())
            // Only the target number is trimmed; title and text are sent as typed, with an empty
            // sources array.
            val payload = JSONObject().put("target", JSONObject().put("type", types.keys.elementAt(typeSpinner.selectedItemPosition)).put("number", number.text.toString().trim()))
                .put("ruleKey", rules[ruleSpinner.selectedItemPosition].getString("key")).put("title", reportTitle.text.toString()).put("text", text.text.toString()).put("sources", JSONArray())
            // A new report has no target record yet, so id and version are both passed as 0.
            val prepared = NativeGovernanceData.operation(payload, operations, "report-create", 0L, 0L)
            write { governanceCall("$rootPath/me/reports", "POST", prepared); "举报已进入人工处理" }
        }
    }

    private fun newAppeal(case: NativeGovernanceCase) {
        // The draft key is removed only after submitNativeAppeal returns, so a failed submit keeps
        // the typed text for the next try.
        textForm("提交申诉", "申诉说明", 4000) { value, draft ->
            val payload = JSONObject().put("caseVersion", case.version).put("targetRevision", case.targetRevision).put("text", value)
            val prepared = NativeGovernanceData.operation(payload, operations, "case-appeal", case.id, case.version)
            write { submitNativeAppeal(case, prepared).also { drafts.remove(draft) } }
        }
    }

    private fun reviewCaseActions(row: NativeGovernanceCase) {
        // numberForm only calls this with a positive Long, so reviewerUserId is never zero or
        // negative.
        if (row.can("canAssign")) card().addView(button("分配审核员") { numberForm("分配审核员", "审核员用户ID") { reviewer ->
            writeAction("case-assign", row.id, row.version, JSONObject().put("caseVersion", row.version).put("reviewerUserId", reviewer), "$rootPath/review/cases/${row.id}/assign", "POST", "案件已分配")
        } })
        if (row.can("canDecide")) card().addView(primaryButton("提交人工决定") {
            val root = form(); val decisions = linkedMapOf("restrict" to "实施本案限制", "no_action" to "不处理")
            val decision = spinner(root, decisions.values.toList())
            val publicReason = field(root, "给受影响者的公开理由", max = 4000); val internal = field(root, "内部复核说明（选填）", max = 4000)
            // Only evidence not marked removed gets a checkbox, each paired with its evidence id
            // for the payload.
            val checkBoxes = row.evidence.filterNot { it.removed }.map { evidence ->
                CheckBox(this).apply {
                    // Label falls back from a non-blank file name, to the evidence text, to
                    // "选定证据".
                    text = "向受影响者公开：${evidence.fileName?.takeIf { it.isNotBlank() } ?: evidence.text ?: "选定证据"}"
                    textSize = 16f; minHeight = dp(48); root.addView(this)
                } to evidence.id
            }
            confirm("人工决定", root, "提交") {
                // Both decisions need a public reason, because the affected user sees it.
                require(publicReason.text.isNotBlank())
                // Example: three boxes with ids 7, 9, 11 and the first and last checked give
                // publicEvidenceIds [7,11].
                val selectedEvidence = checkBoxes.filter { it.first.isChecked }.map { it.second }
                val payload = JSONObject().put("caseVersion", row.version).put("targetRevision", row.targetRevision)
                    .put("decision", decisions.keys.elementAt(decision.selectedItemPosition)).put("publicReason", publicReason.text.toString())
                    .put("internalReason", internal.text.toString()).put("publicEvidenceIds", JSONArray(selectedEvidence))
                writeAction("case-decision", row.id, row.version, payload, "$rootPath/review/cases/${row.id}/decision", "POST", "人工决定已记录")
            }
        })
    }

    private fun reviewAppealActions(row: NativeGovernanceAppeal) {
        if (row.can("canAssign")) card().addView(button("分配独立审核员") { numberForm("分配申诉", "审核员用户ID") { reviewer ->
            writeAction("appeal-assign", row.id, row.version, JSONObject().put("appealVersion", row.version).put("reviewerUserId", reviewer), "$rootPath/review/appeals/${row.id}/assign", "POST", "申诉已分配")
        } })
        if (row.can("canDecide")) card().addView(primaryButton("提交独立复核") {
            val root = form(); val decisions = linkedMapOf("accepted" to "申诉成立，仅解除本案限制", "rejected" to "申诉不成立")
            val decision = spinner(root, decisions.values.toList()); val publicReason = field(root, "公开理由", max = 4000); val internal = field(root, "内部复核说明（选填）", max = 4000)
            confirm("独立复核决定", root, "提交") {
                val decisionKey = decisions.keys.elementAt(decision.selectedItemPosition)
                // Here a public reason is required only for a rejection; an accepted appeal may go
                // out with an empty one.
                if (decisionKey == "rejected") require(publicReason.text.isNotBlank())
                // The payload carries both the parent case version and the appeal version, plus
                // the target revision, and writeAction is keyed by the appeal version.
                val payload = JSONObject().put("caseVersion", row.caseVersion).put("appealVersion", row.version).put("targetRevision", row.targetRevision)
                    .put("decision", decisionKey).put("publicReason", publicReason.text.toString()).put("internalReason", internal.text.toString())
                writeAction("appeal-decision", row.id, row.version, payload, "$rootPath/review/appeals/${row.id}/decision", "POST", "独立复核已记录")
            }
        })
    }

    /**
     * The spinner attaches itself to parent, so callers read selectedItemPosition without adding
     * it again.
     */
    private fun spinner(parent: LinearLayout, values: List<String>): Spinner = Spinner(this).apply { minimumHeight = dp(48); adapter = ArrayAdapter(this@NativeGovernanceActivity, android.R.layout.simple_spinner_dropdown_item, values); parent.addView(this) }
    /**
     * The draft key joins page, item and hint; for view "case", itemId 42 and hint "申诉说明" it is
     * "case-42-申诉说明". The watcher saves each edit under that key, the field is prefilled from it
     * on reopen, and the same key is handed to the action so the caller can delete it after a
     * successful submit.
     */
    private fun textForm(title: String, hint: String, max: Int, action: (String, String) -> Unit) { val root = form(); val value = field(root, hint, drafts.get("$view-$itemId-$hint"), max); value.addTextChangedListener(NativeDraftWatcher(drafts, "$view-$itemId-$hint")); confirm(title, root, "提交") { require(value.text.isNotBlank()); action(value.text.toString(), "$view-$itemId-$hint") } }
    /**
     * Digits-only input; toLongOrNull returns null on empty or overflowing text, and require then
     * rejects null and zero.
     */
    private fun numberForm(title: String, hint: String, action: (Long) -> Unit) { val root = form(); val value = field(root, hint, max = 20); value.inputType = InputType.TYPE_CLASS_NUMBER; confirm(title, root) { val number = value.text.toString().toLongOrNull(); require(number != null && number > 0L); action(number) } }

    /**
     * Prepares the payload, sends it, then on success removes the given draft and, when next is
     * set, switches to that page for target with the cursor cleared. The success text is the write
     * block's result; failures skip all these steps.
     */
    private fun writeAction(key: String, target: Long, version: Long, payload: JSONObject, path: String, method: String, success: String, next: String? = null, draft: String? = null) {
        val prepared = NativeGovernanceData.operation(payload, operations, key, target, version)
        write { governanceCall(path, method, prepared); draft?.let(drafts::remove); next?.let { view = it; itemId = target; beforeId = null }; success }
    }

    private fun renderEvidence(title: String, evidence: List<NativeGovernanceEvidence>, open: (Long) -> Unit, remove: ((NativeGovernanceEvidence) -> Unit)? = null) {
        // all is true on an empty list too, so no card appears when there is no evidence or every
        // item is removed.
        if (evidence.all { it.removed }) return
        val card = card(); card.addView(label(title, 18f))
        evidence.filterNot { it.removed }.forEach { item ->
            card.addView(label(item.text ?: item.fileName ?: "证据"))
            // Only private images get a view button; other kinds show their text or file name
            // alone.
            if (item.kind == "private_image") card.addView(button("查看图片 ${item.id}") { open(item.id) })
            if (remove != null) card.addView(button("移除此材料") { remove(item) })
        }
    }

    /**
     * Captures the target, its version and the user id and credential current when the picker
     * opens, so the upload can be matched to the same session.
     */
    private data class ImageDraft(val kind: String, val id: Long, val version: Long, val actor: Long, val credential: String?, val fileName: String)
    private fun chooseImage(kind: String, id: Long, version: Long) {
        val root = form(); val name = field(root, "图片名称", "本人证据", 120)
        val confirmed = CheckBox(this).apply { text = "将我主动选择的图片提交给平台处理"; textSize = 16f; minHeight = dp(48); root.addView(this) }
        /**
         * The consent box must be checked; a blank name falls back to "本人证据".
         */
        confirm("补充私有图片", root, "选择图片") { require(confirmed.isChecked)
            imageDraft = ImageDraft(kind, id, version, panelUserId(), panelCredential(), name.text.toString().ifBlank { "本人证据" })
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpeg")); addCategory(Intent.CATEGORY_OPENABLE) }, 4870)
        }
    }
    /**
     * A cancelled pick drops the draft. An OK result with no data leaves imageUri null, so
     * onResume uploads nothing and the draft stays until the next pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 4870) if (resultCode == Activity.RESULT_OK) imageUri = data?.data else imageDraft = null }
    private fun uploadImage(draft: ImageDraft, uri: Uri) {
        // If the user id or credential changed since the picker opened, the upload is dropped
        // without a message.
        if (draft.actor != panelUserId() || draft.credential != panelCredential()) return
        write {
            // NativePrivateImageData.selected reads the chosen Uri with the limits given here,
            // before the payload is built.
            val image = NativePrivateImageData.selected(this, uri, 5242880, 20000000L)
            // The version field name follows the draft kind: "report" uses reportVersion, anything
            // else appealVersion.
            val versionField = if (draft.kind == "report") "reportVersion" else "appealVersion"
            val payload = NativeGovernanceData.image(versionField, draft.version, image, draft.fileName)
            val prepared = NativeGovernanceData.operation(payload, operations, "${draft.kind}-image", draft.id, draft.version)
            // Report evidence always uses the "/me" path, while appeal evidence follows ownPath
            // and so honors restricted mode.
            val path = if (draft.kind == "report") "$rootPath/me/reports/${draft.id}/evidence" else "${ownPath()}/appeals/${draft.id}/evidence"
            governanceCall(path, "POST", prepared)
            "图片材料已提交"
        }
    }

    /**
     * The download runs on the IO dispatcher through loadNativeImage; a failed, oversized or
     * undecodable image throws into read's failure path. The back button reloads the current view.
     */
    private fun showImage(path: String) { read({ withContext(Dispatchers.IO) { loadNativeImage(path) } }) { bitmap -> val holder = card(); holder.addView(label("私有治理图片", 18f)); holder.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true }, LinearLayout.LayoutParams(-1, -2)); holder.addView(button("返回") { reload() }) } }

    /**
     * Detail pages go back to their list, review details to their review lists, other list pages
     * to home, and only home falls through to normal activity back handling.
     */
    @Deprecated("Activity back dispatch")
    override fun onBackPressed() { when (view) { "case", "report", "appeal" -> go(when (view) { "report" -> "reports"; "appeal" -> "cases"; else -> "cases" }); "review-case" -> go("review-cases"); "review-appeal" -> go("review-appeals"); "home" -> super.onBackPressed() ; else -> go("home") } }
}
