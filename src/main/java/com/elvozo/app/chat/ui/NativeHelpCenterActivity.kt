/*
 * Shows a help and platform-support panel where the user lists help requests, opens one case, and
 * submits actions, new requests, chat-text sources and image evidence. The navigation state in
 * caseId, review and cursor decides what reload() fetches: the capabilities first, then either one
 * page of requests or a case's detail plus its messages, which it hands to renderList or
 * renderCase. All writes go through action, newRequest or uploadImage, and each one tags its body
 * with an id from the operation book. Typed text is kept in drafts until a write succeeds. An
 * image upload spans chooseImage, onActivityResult and onResume, in that order.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import com.elvozo.app.chat.ChatGraph
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject

/**
 * Subclasses can override panelTitle, restricted, prefix, download, fetchCapabilities and helpCall
 * to point the same panel at other endpoints.
 */
internal open class NativeHelpCenterActivity : NativePrivatePanelActivity() {
    /**
     * Snapshot taken before the image picker opens, so the later upload targets the case version
     * and panel user that were current at that moment.
     */
    private data class ImageDraft(
        val id: Long,
        val version: Long,
        val actor: Long,
        val credential: String?,
        val fileName: String,
    )

    /**
     * Set on every successful reload and cleared by clearPrivateData.
     */
    protected var capabilities: NativeHelpCapabilities? = null
    /**
     * Zero or negative shows the request list; a positive value shows that case.
     */
    protected var caseId = 0L
    protected open val panelTitle = "帮助与平台支持"
    /**
     * When true, the review toggle and chat-source selection are hidden, and the flag is passed
     * into the create body.
     */
    protected open val restricted = false
    /**
     * Builds the operation ids attached to every write from a key, case id, version and payload.
     */
    private val operations = NativeTaskOperationBook()
    /**
     * Unsent text keyed by "<caseId>-<action>" or by "new-title" and "new-text".
     */
    private val drafts = NativeUserDrafts()
    /**
     * Paging cursor for the request list; null means the newest page.
     */
    private var cursor: String? = null
    private var storeId = 0L
    private var cid = 0L
    /**
     * Switches requestsPath to the review queue and changes which buttons and labels appear.
     */
    private var review = false
    /**
     * Set by onActivityResult and consumed in onResume together with imageDraft.
     */
    private var imageUri: Uri? = null
    private var imageDraft: ImageDraft? = null

    protected open val prefix: String
        get() = "/api/business/help-center"

    @Throws(IOException::class)
    protected open fun download(path: String): Response = ChatGraph.api.download(path)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Used only to preselect the matching store in the new-request form.
        storeId = intent.getLongExtra(EXTRA_STORE_ID, 0)
        cid = intent.getLongExtra("conversation_id", 0)
        page(panelTitle)
    }

    /**
     * Clears only the capabilities; drafts and pending image state are dropped in accessDenied and
     * onDestroy.
     */
    override fun clearPrivateData() { capabilities = null }

    override fun onDestroy() {
        imageDraft = null
        imageUri = null
        drafts.clear()
        operations.clear()
        super.onDestroy()
    }

    /**
     * Drops drafts and any pending image, so nothing picked earlier is uploaded after access is
     * lost.
     */
    override fun accessDenied() {
        drafts.clear()
        imageDraft = null
        imageUri = null
    }

    /**
     * Creates a field prefilled from the saved draft, and every text change writes the draft back
     * under the same key.
     */
    private fun userField(
        main: LinearLayout,
        key: String,
        hint: String,
        limit: Int,
    ): EditText = field(main, hint, drafts.get(key), limit).apply {
        // Keep unsent text so it survives re-rendering of the panel
        addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                drafts.put(key, s.toString())
            }

            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        })
    }

    /**
     * Uploads here rather than in onActivityResult, and only when both the URI and the draft exist
     * and the panel is active. Otherwise both stay pending for a later resume. Both are cleared
     * before the upload, so a second resume does not send the image again.
     */
    override fun onResume() {
        super.onResume()
        val uri = imageUri ?: return
        val draft = imageDraft ?: return
        if (!isPanelActive()) return
        imageUri = null
        imageDraft = null
        uploadImage(draft, uri)
    }

    protected open suspend fun fetchCapabilities(): NativeHelpCapabilities {
        return NativeHelpData.capabilities(helpCall("$prefix/capabilities"))
    }

    protected open suspend fun helpCall(
        path: String,
        method: String = "GET",
        payload: JSONObject? = null,
    ): JSONObject = objectCall(path, method, payload)

    /**
     * With the default prefix and review on this gives
     * "/api/business/help-center/review/requests"; with review off the "/review" segment is
     * dropped.
     */
    private fun requestsPath(): String = "$prefix${if (review) "/review" else ""}/requests"

    override fun reload() {
        // The loader fetches capabilities first and fails when the review view is open but the
        // review right is gone. In list mode it returns a null third element; in case mode it
        // fetches the detail and the first 20 messages. For example, cursor "a b" adds
        // "&cursor=a%20b".
        read({
            val cap = fetchCapabilities()
            require(!review || cap.canReview) { "平台审核权限已变化" }
            if (caseId <= 0) {
                val page = helpCall(
                    requestsPath() + "?limit=20" + (cursor?.let { "&cursor=${Uri.encode(it)}" } ?: ""),
                )
                Triple(cap, page, null)
            } else {
                val detail = helpCall("${requestsPath()}/$caseId")
                Triple(cap, detail, helpCall("${requestsPath()}/$caseId/messages?limit=20"))
            }
        }) { (cap, detail, list) ->
            capabilities = cap
            if (caseId > 0) {
                val row = NativeHelpData.request(detail)
                // Rejects a detail response that belongs to a case other than the one requested.
                require(row.id == caseId)
                renderCase(row, NativeHelpData.page(checkNotNull(list)))
            } else renderList(cap, NativeHelpData.page(detail))
        }
    }

    /**
     * Builds the list card: a create button, the review toggle, one button per request, and the
     * paging controls.
     */
    private fun renderList(cap: NativeHelpCapabilities, page: NativeHelpPage) {
        card().also { box ->
            box.addView(label(if (review) "平台人工审核" else cap.entryLabel, 18f))
            // New requests can be started only from the user's own list, and only when the
            // capabilities allow creation.
            if (!review && cap.canCreate) box.addView(primaryButton("提交新的申请") { newRequest(cap) })
            if (!restricted && cap.canReview) {
                val text = if (review) "返回我的申请" else "平台审核队列"
                // Toggling between the user's own list and the review queue resets the cursor, so
                // each list starts at its newest page.
                box.addView(button(text) {
                    review = !review
                    cursor = null
                    reload()
                })
            }
            if (page.items.isEmpty()) box.addView(label("暂无申请"))
            page.items.forEach { item ->
                val row = NativeHelpData.request(item)
                // Each row opens its case by setting caseId and reloading; the cursor is cleared
                // so that returning starts from the newest page.
                box.addView(button("${NativeHelpData.statuses[row.status]} · ${row.title}") {
                    caseId = row.id
                    cursor = null
                    reload()
                })
            }
            // "More" moves to the server's nextCursor; "latest" appears whenever a cursor is set
            // and returns to the first page.
            if (page.hasMore) box.addView(button("更多申请") {
                cursor = page.nextCursor
                reload()
            })
            if (cursor != null) box.addView(button("返回最新申请") {
                cursor = null
                reload()
            })
            advanced(box, "说明") {
                addView(label(
                    "申请人与当前授权的平台处理人员查看。帮助处理不会自动改变服务门店、资格、付款或出票状态。",
                ))
                if (restricted) addView(label("限时账号申诉不会登录业务系统或恢复账号资格。"))
            }
        }
    }

    /**
     * Only one primary action is shown, taken from the first true flag in the order claim, reply,
     * reopen. The reply button reads as a staff reply in review mode and as a supplement
     * otherwise.
     */
    private fun renderCase(row: NativeHelpRequest, messages: NativeHelpPage) {
        card().also { box ->
            val status = NativeHelpData.statuses[row.status]
            box.addView(label("$status · ${row.title}", 18f))
            box.addView(label(row.text))
            (row.raw.optJSONObject("resolution"))?.let {
                box.addView(label("人工结果：${it.optString("summary")}"))
            }
            when {
                row.can("canClaim") -> box.addView(primaryButton("受理本案") {
                    action(row, "claim", JSONObject(), "已受理，仍需人工处理")
                })
                row.can("canReply") -> box.addView(primaryButton(if (review) "人工回复" else "补充说明") {
                    textAction(
                        row,
                        "messages",
                        "说明内容",
                        "text",
                        if (review) "回复已保存，案件仍需处理" else "补充说明已提交",
                    )
                })
                row.can("canReopen") -> box.addView(primaryButton("申请重新核实") {
                    textAction(row, "reopen", "重新核实说明", "reason", "已提交重新核实申请")
                })
            }
            // Attachment and withdraw buttons depend only on their own flags, independent of the
            // primary action above.
            if (row.can("canAddAttachment")) box.addView(button("补充图片证据") { chooseImage(row) })
            if (row.can("canWithdraw")) box.addView(button("撤回本人申请") {
                textAction(row, "withdraw", "撤回说明", "reason", "本人申请已撤回")
            })
            // Outcome actions are offered only in the review view, and each one also needs its own
            // capability flag.
            if (review) advanced(box, "处理结果与调整") {
                if (row.can("canRequestMoreInfo")) {
                    addView(button("请本人补充信息") {
                        textAction(row, "request-more-info", "需要补充的内容", "text", "已请求本人补充")
                    })
                }
                if (row.can("canResolve")) {
                    addView(button("记录人工处理结果") {
                        textAction(row, "resolve", "人工处理结果", "summary",
                            "人工帮助结果已记录，不自动改变业务状态")
                    })
                }
                if (row.can("canReject")) {
                    addView(button("说明拒绝原因") {
                        textAction(row, "reject", "对申请人可见的原因", "reason", "拒绝原因已记录")
                    })
                }
                if (row.can("canReassign")) {
                    addView(button("调整平台受理人") {
                        val main = form()
                        val actor = field(main, "有效审核账号编号", "", 20)
                        actor.inputType = InputType.TYPE_CLASS_NUMBER
                        val reason = field(main, "调整原因", "", 3000)
                        confirm("调整平台受理人", main) {
                            // The reviewer id must parse to a positive number and the reason must
                            // be non-blank; "0", "abc" or a blank reason fails the require and
                            // nothing is sent.
                            val id = actor.text.toString().toLongOrNull()?.takeIf { number -> number > 0 }
                            require(id != null && reason.text.isNotBlank())
                            action(row, "reassign", JSONObject()
                                .put("reviewerUserId", id)
                                .put("reason", reason.text.toString()), "受理人已调整")
                        }
                    })
                }
            }
        }
        // Every message must carry this case's requestId; a message from any other case fails the
        // require.
        advanced(card(), "平台与本人留言（${messages.items.size}）") {
            messages.items.forEach { item ->
                require(NativePrivatePanelData.number(item, "requestId") == row.id)
                addView(label(
                    "${NativePrivatePanelData.text(item, "displayName")} · " +
                        NativePrivatePanelData.date(NativePrivatePanelData.optionalText(item, "createdAt")),
                ))
                addView(label(NativePrivatePanelData.text(item, "text")))
            }
            // The next page is fetched with the cursor of the page currently shown.
            if (messages.hasMore) addView(button("查看后续留言") {
                loadMoreMessages(row, messages.nextCursor!!)
            })
        }
        advanced(card(), "我提交的来源与图片") {
            // Evidence with a non-null removedAt is hidden, and the remove button appears only
            // when canRemove is exactly true.
            NativePrivatePanelData.objectsOrEmpty(row.raw, "sourceEvidence")
                .filter { it.isNull("removedAt") }.forEach { item ->
                    addView(label(NativePrivatePanelData.optionalText(item, "text").orEmpty()))
                    if (item.optJSONObject("capabilities")?.opt("canRemove") == true) {
                        addView(button("移除此条已提交证据") {
                            // Removal sends DELETE to the evidence's messageId under the case
                            // path.
                            action(row, "source-evidence/${NativePrivatePanelData.number(item, "messageId")}",
                                JSONObject(), "已移除案件证据，普通聊天消息未删除", "DELETE")
                        })
                    }
                }
            NativePrivatePanelData.objectsOrEmpty(row.raw, "attachments")
                .filter { it.isNull("removedAt") }.forEach { item ->
                    val id = NativePrivatePanelData.number(item, "id")
                    addView(label(NativePrivatePanelData.text(item, "fileName")))
                    if (item.optJSONObject("capabilities")?.opt("canDownload") == true) {
                        addView(button("查看图片证据 $id") { showImage(row, id) })
                    }
                    if (item.optJSONObject("capabilities")?.opt("canRemove") == true) {
                        addView(button("移除本人图片证据") {
                            action(row, "attachments/$id", JSONObject(), "已移除案件图片", "DELETE")
                        })
                    }
                }
            addView(label("证据只用于此帮助申请，不发布到聊天、群或客户摘要。"))
        }
    }

    /**
     * Fetches the next message page and renders it with the already loaded row, so the case detail
     * is not fetched again.
     */
    private fun loadMoreMessages(row: NativeHelpRequest, next: String) {
        read({
            NativeHelpData.page(helpCall(
                "${requestsPath()}/${row.id}/messages?limit=20&cursor=${Uri.encode(next)}",
            ))
        }) { page -> renderCase(row, page) }
    }

    /**
     * Shared form for free-text actions. For case 42 a reply keeps its draft under "42-messages",
     * and field names the JSON key the text is sent under.
     */
    private fun textAction(
        row: NativeHelpRequest,
        key: String,
        label: String,
        field: String,
        done: String,
    ) {
        val main = form()
        val text = userField(main, "${row.id}-$key", label, 3000)
        val consent = CheckBox(this).apply {
            this.text = "仅将这段说明提交给平台处理"
            textSize = 16f
            minHeight = dp(48)
            isChecked = false
        }
        // The consent box is shown only when the applicant, not a reviewer, adds a message.
        if (!review && key == "messages") main.addView(consent)
        confirm(label, main, "提交") {
            // The trimmed text only checks that something was typed; the untrimmed text is what
            // gets sent.
            val trimmed = text.text.toString().trim()
            require(trimmed.isNotEmpty())
            // Blocks an applicant message unless the consent box is ticked; reviewers and other
            // actions skip this check.
            require(review || key != "messages" || consent.isChecked) { "请确认提交范围" }
            action(row, key, JSONObject()
                .put(field, text.text.toString())
                .apply { if (!review && key == "messages") put("evidenceConsent", true) }, done)
        }
    }

    /**
     * Sends one case action. The base payload comes from NativeHelpData.write with an operation id
     * built from the action key, case id, case version and fields.
     */
    private fun action(
        row: NativeHelpRequest,
        key: String,
        fields: JSONObject,
        done: String,
        method: String = "POST",
    ) {
        val operationId = operations.id("help-$key", row.id, row.version, fields)
        val payload = NativeHelpData.write(row, operationId)
        // Copies fields on top of the base payload, so a field overwrites any base key with the
        // same name.
        fields.keys().forEach { payload.put(it, fields.opt(it)) }
        write {
            val result = helpCall("${requestsPath()}/${row.id}/$key", method, payload)
            // The draft is removed, and the done message becomes the write result, only after the
            // response names the same case.
            require(NativeHelpData.request(result).id == row.id)
            drafts.remove("${row.id}-$key")
            done
        }
    }

    private fun newRequest(cap: NativeHelpCapabilities) {
        // One client id per opened form, so every submit from this form feeds the same key into
        // the operation id.
        val operationClientId = UUID.randomUUID().toString()
        val main = form()
        val audience = Spinner(this).apply { minimumHeight = dp(48) }
        audience.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            cap.audiences.map { NativeHelpData.audiences[it] })
        main.addView(audience)
        val category = Spinner(this).apply { minimumHeight = dp(48) }
        main.addView(category)
        var categories = emptyList<JSONObject>()
        val targetStore = Spinner(this).apply { minimumHeight = dp(48) }
        main.addView(targetStore)
        var stores = emptyList<JSONObject>()
        // Rebuilds the category and store spinners for the selected audience. For "store_support"
        // the stores need canSupport true, and for any other audience canAppeal true. The store
        // spinner shows only for store_support and store_appeal, and the store from the intent is
        // preselected when listed.
        fun update() {
            // coerceAtLeast(0) maps the spinner's -1 "no selection" to the first audience.
            val value = cap.audiences[audience.selectedItemPosition.coerceAtLeast(0)]
            // Categories without an audience list apply to every audience
            categories = cap.categories.filter {
                // A category matches when it has no audiences list or when that list contains the
                // audience.
                !it.has("audiences") || NativePrivatePanelData.strings(it, "audiences").contains(value)
            }
            category.adapter = ArrayAdapter(
                this@NativeHelpCenterActivity,
                android.R.layout.simple_spinner_dropdown_item,
                categories.map { it.optString("label", it.optString("key")) },
            )
            stores = cap.stores.filter { it.opt(if (value == "store_support") "canSupport" else "canAppeal") == true }
            targetStore.visibility =
                if (value in setOf("store_support", "store_appeal")) View.VISIBLE else View.GONE
            targetStore.adapter = ArrayAdapter(
                this@NativeHelpCenterActivity,
                android.R.layout.simple_spinner_dropdown_item,
                stores.map { it.optString("name") },
            )
            val match = stores.indexOfFirst { it.optLong("id") == storeId }
                .takeUnless { it < 0 }
            if (match != null) targetStore.setSelection(match)
        }
        audience.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = update()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Runs once right away so the spinners are filled before the listener fires.
        update()
        val title = userField(main, "new-title", "申请标题", 120)
        val text = userField(main, "new-text", "问题说明与希望平台协助的事项", 3000)
        val selected = mutableListOf<Long>()
        val summary = label("未选择聊天内容")
        // Chat-text selection is offered only when the panel is unrestricted and was opened with a
        // conversation id.
        if (!restricted && cid > 0) {
            main.addView(summary)
            main.addView(button("主动选择最多5条聊天文字") {
                chooseSources(selected) { summary.text = "已主动选择 ${selected.size} 条文字" }
            })
        }
        val consent = CheckBox(this).apply {
            this.text = "只提交我选择的说明与证据给平台处理"
            textSize = 16f
            minHeight = dp(48)
            isChecked = false
        }
        main.addView(consent)
        confirm("提交私有帮助申请", main, "提交申请") {
            // Submission needs at least one category for the chosen audience.
            require(categories.isNotEmpty())
            val targetAudience = cap.audiences[audience.selectedItemPosition]
            // The store id is null for other audiences or when no store is listed.
            val targetStoreId = stores.getOrNull(targetStore.selectedItemPosition)
                ?.takeIf { targetAudience in setOf("store_support", "store_appeal") }
                ?.optLong("id")
            // Chat context is attached only for customer_help or store_support. For example,
            // store_appeal with two selected texts fails the next require.
            val conversationId = cid.takeIf {
                !restricted && it > 0 && targetAudience in setOf("customer_help", "store_support")
            }
            require(conversationId != null || selected.isEmpty()) { "当前申请类别不接受聊天证据，请先取消所选文字" }
            // Copies the selection so later checkbox changes cannot alter the body.
            val freezeSources = selected.toList()
            val body = NativeHelpData.create(
                cap, targetAudience, categories[category.selectedItemPosition].getString("key"),
                title.text.toString(), text.text.toString(), UUID.randomUUID().toString(), targetStoreId,
                conversationId, freezeSources, consent.isChecked, restricted,
            )
            // The operation id is derived from the final body, so the placeholder is dropped first
            body.remove("operationId")
            // Uses case 0 and version 0 because no case exists yet, and hashes the body without
            // its placeholder id.
            body.put("operationId", operations.id("help-create-$operationClientId", 0, 0, body))
            write {
                helpCall("$prefix/create", "POST", body)
                "帮助申请已提交"
            }
        }
    }

    /**
     * Loads the conversation's messages in the background and shows one checkbox per message
     * NativeHelpData.selectableSource accepts. The checkboxes edit selected in place. Cancellation
     * is rethrown so the coroutine stops; other errors only toast, and only while the panel is
     * active.
     */
    private fun chooseSources(selected: MutableList<Long>, changed: () -> Unit) {
        val main = form()
        main.addView(label("请选择确实需要平台查看的文字；未选内容不会提交。"))
        val available = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        main.addView(available)
        scope.launch {
            try {
                val messages = ChatGraph.api.getMessages(cid, null, 50)
                if (!isPanelActive()) return@launch
                val rows = messages.optJSONArray("messages") ?: error("消息列表不可用")
                (0 until rows.length()).map { rows.getJSONObject(it) }
                    .filter { NativeHelpData.selectableSource(it, cid) }
                    .forEach { message ->
                        val messageId = message.getLong("id")
                        available.addView(CheckBox(this@NativeHelpCenterActivity).apply {
                            text = message.getString("content")
                            textSize = 16f
                            minHeight = dp(48)
                            isChecked = messageId in selected
                            setOnCheckedChangeListener { button, value ->
                                if (value && selected.size >= 5) {
                                    button.isChecked = false
                                    toast("最多选择5条")
                                } else {
                                    if (value) selected.add(messageId) else selected.remove(messageId)
                                    changed()
                                }
                            }
                        })
                    }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (isPanelActive()) toast(exception.message ?: "消息读取失败")
            }
        }
        // On confirm, changed() refreshes the summary count in the create form.
        confirm("主动选择聊天文字", main, "完成", true) { changed() }
    }

    /**
     * Consent is required before the draft is stored and the document picker opens for PNG or JPEG
     * images.
     */
    private fun chooseImage(row: NativeHelpRequest) {
        val main = form()
        val label = field(main, "图片名称", "本人证据", 120)
        val consent = CheckBox(this).apply {
            text = "将我主动选择的图片提交给平台处理"
            textSize = 16f
            minHeight = dp(48)
            isChecked = false
        }
        main.addView(consent)
        confirm("补充本人图片证据", main, "选择图片") {
            require(consent.isChecked) { "请确认图片提交范围" }
            // Takes the snapshot now, because the upload runs after the picker returns and the
            // resumed case or user may have changed by then.
            imageDraft = ImageDraft(
                row.id, row.version, panelUserId(), panelCredential(),
                label.text.toString().ifBlank { "本人证据" },
            )
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpeg"))
                addCategory(Intent.CATEGORY_OPENABLE)
            }, REQUEST_IMAGE)
        }
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request == REQUEST_IMAGE) {
            // A cancelled pick drops the draft, so onResume has nothing to upload.
            if (result == RESULT_OK) imageUri = data?.data else imageDraft = null
        }
    }

    /**
     * Uploads a picked image as a case attachment; it quietly does nothing when the user or
     * credential changed since picking.
     */
    private fun uploadImage(draft: ImageDraft, uri: Uri) {
        // Only the panel user who picked the image, with the same credential, may upload it
        if (draft.actor != panelUserId() || draft.credential != panelCredential()) return
        write {
            // Reading and checking the image runs inside write, so a failure surfaces like any
            // other failed write.
            val imageData = NativePrivateImageData.selected(this, uri, 5 * 1024 * 1024, 20_000_000)
            val payload = JSONObject()
                .put("imageData", imageData)
                .put("fileName", draft.fileName)
                .put("evidenceConsent", true)
            // expectedVersion and the operation id come from the snapshot version, not from the
            // case as it looks now.
            val body = JSONObject()
                .put("expectedVersion", draft.version)
                .put("operationId", operations.id("help-image", draft.id, draft.version, payload))
            payload.keys().forEach { body.put(it, payload.opt(it)) }
            val result = helpCall("${requestsPath()}/${draft.id}/attachments", "POST", body)
            // The upload counts as done only when the response names the same case.
            require(NativeHelpData.request(result).id == draft.id)
            "本人图片证据已提交"
        }
    }

    /** Downloads and decodes one of [row]'s evidence images. */
    private fun image(row: NativeHelpRequest, id: Long): android.graphics.Bitmap =
        download("${requestsPath()}/${row.id}/attachments/$id/content").use { response ->
            check(response.isSuccessful) { "图片证据读取失败" }
            android.graphics.BitmapFactory.decodeStream(checkNotNull(response.body).byteStream()) ?: error("图片证据无法显示")
        }

    /**
     * Downloads on the IO dispatcher and shows the image with a button that reloads the case.
     */
    private fun showImage(row: NativeHelpRequest, id: Long) {
        read({
            withContext(Dispatchers.IO) {
                image(row, id)
            }
        }) { bitmap ->
            card().also { box ->
                box.addView(label("本人提交的图片证据", 18f))
                box.addView(ImageView(this).apply {
                    contentDescription = "帮助图片证据 $id"
                    setImageBitmap(bitmap)
                    adjustViewBounds = true
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                box.addView(button("返回案件") { reload() })
            }
        }
    }

    @Deprecated("Activity back dispatch")
    override fun onBackPressed() {
        // Back steps from a case to the list, then from the review queue to the user's own list,
        // and only then leaves the activity.
        when {
            caseId > 0 -> caseId = 0
            review -> review = false
            else -> {
                super.onBackPressed()
                return
            }
        }
        // Each in-panel step resets paging before reloading.
        cursor = null
        reload()
    }

    companion object {
        private const val EXTRA_STORE_ID = "store_id"
        private const val REQUEST_IMAGE = 4752

        /**
         * Builds the launch intent; a zero store or conversation id means none, which disables
         * preselection and chat sources.
         */
        fun intent(context: Context, storeId: Long = 0, cid: Long = 0): Intent {
            return Intent(context, NativeHelpCenterActivity::class.java)
                .putExtra(EXTRA_STORE_ID, storeId)
                .putExtra("conversation_id", cid)
        }
    }
}
