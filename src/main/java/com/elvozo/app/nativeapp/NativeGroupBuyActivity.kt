/*
 * The group-buy hall: the list by scope (hall, mine, store), one group buy's detail with its
 * participants, orders, ticket proofs and events, joining it with a number of shares (the client
 * keeps one Idempotency-Key per participation), the organizer's order confirm/reject
 * (ConfirmOrderAction) and funding target (FundingTargetEdit), and the create form (lottery
 * schedule through CreateFormItemSelectedListener/CreateFormTextWatcher). Opened from the store
 * workbench (intent(host)), from a shared card (extra shared_group_buy_id) and from the AI tools
 * with a draft (intent(ctx, 0, draft)), which opens the create form filled in.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * All screens of this activity share one content column. Each load first takes a task-session
 * token and writes its result only if that token is still current, so a slow response can't
 * replace a newer screen.
 */
class NativeGroupBuyActivity : Activity() {
    companion object {
        /**
         * The red used for feedback text after a failed participation, funding or create request.
         */
        const val COLOR_ERROR = 0xFFD93025.toInt()
        private const val EXTRA_ID = "shared_group_buy_id"
        /**
         * Holds the draft as JSON text. onCreate parses it, and a draft wins over a shared id.
         */
        private const val EXTRA_DRAFT = "group_buy_draft"
        /**
         * The spinner shows the labels in this order, and lotteryValues uses the same order. A
         * spinner position is therefore an index into both.
         */
        private val LOTTERIES = listOf("fc3d" to "福彩3D", "ssq" to "双色球", "pl3" to "排列3", "pl5" to "排列5", "dlt" to "大乐透", "kl8" to "快乐8", "jc" to "竞彩", "custom" to "自定义")
        /**
         * Only these two scopes get tab buttons in loadList.
         */
        private val SCOPES = listOf("hall" to "合买大厅", "mine" to "我的合买")

        fun intent(context: Context): Intent = Intent(context, NativeGroupBuyActivity::class.java)

        /** Shows the ticket fields of the chosen numbering mode: a range, a list or a count. */
        @JvmStatic
        internal fun syncTicketMode(modeValues: List<String>, mode: Spinner, rangeFields: LinearLayout, listField: LinearLayout, countField: LinearLayout) {
            // A position of -1, or one past the list, gives null and hides all three field groups.
            val selected = modeValues.getOrNull(mode.selectedItemPosition)
            // A known mode shows exactly one group and hides the other two.
            rangeFields.visibility = if (selected == "range") View.VISIBLE else View.GONE
            listField.visibility = if (selected == "list") View.VISIBLE else View.GONE
            countField.visibility = if (selected == "count") View.VISIBLE else View.GONE
        }

        /** [draft] is the AI tool's group-buy draft as JSON text. */
        fun intent(context: Context, id: Long, draft: String? = null): Intent = intent(context).apply {
            // Ids of zero or less are left out, which matches the shared > 0L check in onCreate.
            if (id > 0L) putExtra(EXTRA_ID, id)
            if (draft != null) putExtra(EXTRA_DRAFT, draft)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val api by lazy { NativeApiClient(this) }
    /**
     * begin() issues a token and isCurrent(token) tells whether a newer task has replaced it.
     * cancel() invalidates all pending tasks.
     */
    internal val taskSession = NativeTaskSession()
    /**
     * Together with detailId, this decides whether Back returns to the list or closes the
     * activity.
     */
    internal var createMode = false
    internal var detailId: Long? = null
    internal var currentScope = "hall"
    /**
     * Holds the funding-target dialog so other code can reach it after this method returns.
     */
    internal var ledgerActionDialog: Dialog? = null
    private val ledger by lazy { NativeGroupBuyLedgerUi(this) }
    private val forms by lazy { NativeGroupBuyFormUi(this) }
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(ledger.dp(16), ledger.dp(12), ledger.dp(16), ledger.dp(24)) }
        setContentView(ScrollView(this).apply { appBackgroundColor { ledger.page }; addView(content) })
        val shared = intent.getLongExtra(EXTRA_ID, 0L)
        // Malformed JSON becomes null, so the activity falls back to the shared id or the list.
        val draft = intent.getStringExtra(EXTRA_DRAFT)?.let { runCatching { JSONObject(it) }.getOrNull() }
        when {
            draft != null -> openCreateForm(draft)
            shared > 0L -> loadDetail(shared)
            else -> loadList(currentScope)
        }
    }

    override fun onDestroy() {
        // The task session is cancelled first so no pending load renders, then open dialogs are
        // dismissed, then coroutines stop.
        taskSession.cancel(); forms.dismissAll(); scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back from the create form or a detail reloads the last list scope instead of leaving.
        if (createMode || detailId != null) loadList(currentScope) else super.onBackPressed()
    }

    internal fun loadList(scopeKey: String) {
        val token = taskSession.begin()
        // State changes before the request, so Back during loading already behaves as on the list.
        createMode = false; detailId = null; currentScope = scopeKey
        content.removeAllViews()
        content.addView(ledger.text("正在读取合买…", secondary = true))
        scope.launch {
            try {
                // The list is always requested with 0L as the second path argument.
                val list = NativeGroupBuyData.parseList(api.request(NativeGroupBuyData.listPath(scopeKey, 0L)))
                // A newer load, form or detail took over while this request ran, so its result is
                // dropped.
                if (!taskSession.isCurrent(token)) return@launch
                content.removeAllViews()
                content.addView(LinearLayout(this@NativeGroupBuyActivity).apply {
                    SCOPES.forEach { (key, label) ->
                        addView(ledger.button(label, key == scopeKey) { loadList(key) }, LinearLayout.LayoutParams(0, -2, 1f))
                    }
                    // The create button appears only when the server says this user may create.
                    if (list.canCreate) addView(ledger.createButton { openCreateForm(null) })
                })
                content.addView(ledger.text(list.notice, 12f, secondary = true))
                list.groupBuys.forEach { item -> content.addView(ledger.listCard(item) { loadDetail(item.id) }) }
                if (list.groupBuys.isEmpty()) content.addView(ledger.text("暂无合买", secondary = true))
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                // The retry action reloads the same scope. A stale request shows nothing.
                if (taskSession.isCurrent(token)) forms.failure(error.error.message) { loadList(scopeKey) }
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) forms.failure(error.message ?: "合买读取失败") { loadList(scopeKey) }
            }
        }
    }

    internal fun loadDetail(id: Long, confirmed: Boolean = false) {
        val token = taskSession.begin()
        // The content is not cleared here, so the previous screen stays visible until the detail
        // arrives.
        createMode = false; detailId = id
        scope.launch {
            try {
                val data = NativeGroupBuyData.parseDetail(api.request("/api/business/group-buys/$id"))
                if (!taskSession.isCurrent(token)) return@launch
                val item = data.groupBuy
                content.removeAllViews()
                // Set by callers after confirming an order, as a notice above the detail.
                if (confirmed) content.addView(ledger.text("订单已确认，份额已计入合买", secondary = true))
                content.addView(ledger.hero(item))
                if (item.description.isNotBlank()) content.addView(ledger.text(item.description))
                if (item.canParticipate) content.addView(ledger.button("参与合买", true) { participate(item) })
                if (item.canManage) content.addView(ledger.button("计划金额") { editFundingTarget(item) })
                val sections = LinearLayout(this@NativeGroupBuyActivity).apply { orientation = LinearLayout.VERTICAL }
                // Calling select(index) renders one section into sections; the four tab buttons
                // map to indexes 0 to 3.
                val select = RenderDetailSelector(sections, this@NativeGroupBuyActivity, data, item)
                content.addView(LinearLayout(this@NativeGroupBuyActivity).apply {
                    listOf("参与", "订单", "票据", "动态").forEachIndexed { index, label ->
                        addView(ledger.button(label) { select(index) }, LinearLayout.LayoutParams(0, -2, 1f))
                    }
                })
                content.addView(sections)
                // The detail opens on the participants section.
                select(0)
                // The screen re-reads itself when the application window closes.
                NativeGroupBuySchedule.local(item.cutoffAt)?.let { cutoff ->
                    val wait = java.time.Duration.between(NativeGroupBuySchedule.now(), cutoff).toMillis()
                    // A cutoff that is unparsable or already past schedules nothing. The wait runs
                    // in the activity scope, so it ends with onDestroy.
                    if (wait > 0) scope.launch { RefreshAtDeadlineAction(wait, this@NativeGroupBuyActivity, id).run() }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) forms.failure(error.error.message) { loadDetail(id) }
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) forms.failure(error.message ?: "合买详情读取失败") { loadDetail(id) }
            }
        }
    }

    private fun participate(item: NativeGroupBuyItem) {
        val form = ledger.column()
        val shares = EditText(this).apply {
            hint = "认购份数（剩余 ${item.remainingShares}）"; contentDescription = "认购份数"
            // Decimal input is allowed because the share step may be fractional; validSellerShares
            // decides what is valid.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val feedback = ledger.text("", 12f)
        form.addView(shares)
        val store = Spinner(this)
        val payment = RadioGroup(this).apply {
            // Generated ids let the RadioGroup keep exactly one option checked.
            addView(RadioButton(context).apply { id = View.generateViewId(); text = "到店付款"; isChecked = true })
            addView(RadioButton(context).apply { id = View.generateViewId(); text = "店主已收款" })
        }
        // Without registration stores, neither the store spinner nor the payment choice is shown,
        // and the request carries only shares.
        if (item.registrationStores.isNotEmpty()) {
            store.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, item.registrationStores.map { it.name })
            store.onItemSelectedListener = StorePaymentListener(item.registrationStores, store, payment)
            form.addView(store); form.addView(payment)
        }
        form.addView(feedback)
        // lateinit is needed because the submit lambda dismisses the dialog that registration is
        // still creating.
        lateinit var dialog: Dialog
        dialog = forms.registration("参与合买", form) { button ->
            val count = shares.text.toString().toDoubleOrNull()
            // Non-numbers and counts that fail the step or remaining-share check stay in the
            // dialog with an inline error.
            if (count == null || !NativeGroupBuyData.validSellerShares(count, item.shareStep, item.remainingShares)) {
                feedback.text = "请输入有效份数"; feedback.appTextColor { COLOR_ERROR }
                return@registration
            }
            // The button is disabled so a second tap can't post twice; it is enabled again only on
            // failure at 566.
            button.isEnabled = false
            scope.launch {
                try {
                    val body = JSONObject().put("shares", count)
                    item.registrationStores.getOrNull(store.selectedItemPosition)?.let {
                        // moneyConfirmed is true only when the second radio button ("店主已收款") is
                        // checked; updateStorePayment disables it for stores that cannot confirm
                        // money.
                        body.put("storeId", it.id).put("moneyConfirmed", (payment.getChildAt(1) as RadioButton).isChecked)
                    }
                    api.request("/api/business/group-buys/${item.id}/participations", "POST", body)
                    dialog.dismiss()
                    Toast.makeText(this@NativeGroupBuyActivity, "已提交参与申请", Toast.LENGTH_SHORT).show()
                    // On success the dialog closes and the detail reloads to show the new
                    // participation.
                    loadDetail(item.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    button.isEnabled = true
                    feedback.text = (error as? NativeApiException)?.error?.message ?: error.message ?: "参与失败"
                    feedback.appTextColor { COLOR_ERROR }
                }
            }
        }
    }

    private fun editFundingTarget(item: NativeGroupBuyItem) {
        val form = ledger.column()
        val amount = EditText(this).apply {
            // An unset target shows as an empty field.
            hint = "计划金额（元，留空为不设）"; setText(item.fundingTargetAmount?.toString().orEmpty())
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val feedback = ledger.text("", 12f)
        form.addView(amount); form.addView(feedback)
        ledgerActionDialog = forms.registration("计划金额", form) { button ->
            val target = amount.text.toString().trim().takeIf(String::isNotEmpty)?.toDoubleOrNull()
            // Only a present amount is checked, so clearing the target always passes this step.
            if (target != null && !NativeGroupBuyData.validMoney(target)) {
                feedback.text = "金额无效"; return@registration
            }
            button.isEnabled = false
            scope.launch { FundingTargetEdit(this@NativeGroupBuyActivity, item, target, button, feedback).run() }
        }
    }

    /** An order action the server refused: why, with the way back to the detail. */
    internal fun showFundingRejection(item: NativeGroupBuyItem, message: String) {
        // "刷新" reloads the detail; "关闭" only dismisses.
        AlertDialog.Builder(this).setTitle("订单未处理").setMessage(message)
            .setPositiveButton("刷新") { _, _ -> loadDetail(item.id) }.setNegativeButton("关闭", null).show()
    }

    internal fun confirmOrder(item: NativeGroupBuyItem, order: NativeGroupBuyOrder, action: String) {
        // A new token supersedes any pending load. ConfirmOrderAction receives the token so it can
        // tell whether its result is still wanted.
        val token = taskSession.begin()
        scope.launch { ConfirmOrderAction(this@NativeGroupBuyActivity, item, order, action, token).run() }
    }

    private fun openCreateForm(draft: JSONObject?) {
        // Pending list and detail loads are invalidated so they can't replace the form.
        taskSession.cancel()
        createMode = true; detailId = null
        content.removeAllViews()
        // The window is read lazily, when an error is shown.
        val errors = NativeFormErrors { window }
        val lotteryValues = LOTTERIES.map { it.first }
        val title = field("合买标题", draft?.optString("title").orEmpty())
        val lottery = forms.choice("彩种", LOTTERIES.map { it.second })
        val issue = field("期号", draft?.optString("issue").orEmpty())
        val total = field("方案总金额（元）", draft?.optString("totalAmount").orEmpty(), decimal = true)
        val shares = field("总份数", draft?.optString("totalShares").orEmpty(), decimal = true)
        val organizer = field("发起人认购份数", draft?.optString("organizerShares").orEmpty(), decimal = true)
        val description = field("方案说明", draft?.optString("description").orEmpty())
        val feedback = ledger.text("", 12f)
        // These mutable boxes let the button lambdas, the listeners and openCreateFormUpdateDates
        // share one value each.
        val cutoffIso = Ref.ObjectRef<String>().apply { element = "" }
        val drawIso = Ref.ObjectRef<String>().apply { element = "" }
        val cutoff = Ref.ObjectRef<Button>()
        val draw = Ref.ObjectRef<Button>()
        cutoff.element = ledger.button("截止时间") {
            // With no cutoff chosen yet, the picker starts one hour from now; the draw picker at
            // 627 starts two hours from now.
            forms.dateTime("截止时间", NativeGroupBuySchedule.local(cutoffIso.element) ?: NativeGroupBuySchedule.now().plusHours(1)) {
                cutoffIso.element = it; openCreateFormUpdateDates(cutoff, cutoffIso, this, draw, drawIso, errors)
            }
        }
        draw.element = ledger.button("开奖时间") {
            forms.dateTime("开奖时间", NativeGroupBuySchedule.local(drawIso.element) ?: NativeGroupBuySchedule.now().plusHours(2)) {
                drawIso.element = it; openCreateFormUpdateDates(cutoff, cutoffIso, this, draw, drawIso, errors)
            }
        }
        val settingIssue = Ref.BooleanRef()
        val automaticIssue = Ref.ObjectRef<String>().apply { element = "" }
        // Without a draft the first selection is the user's own, so it fetches that lottery's plan.
        val draftApplied = Ref.BooleanRef().apply { element = draft == null }
        // The listener receives the boxes and views it may update when the lottery changes.
        lottery.onItemSelectedListener = CreateFormItemSelectedListener(draftApplied, automaticIssue, Ref.BooleanRef(), draft,
            feedback, this, settingIssue, issue, cutoffIso, drawIso, lotteryValues, cutoff, draw, errors)
        issue.addTextChangedListener(CreateFormTextWatcher(settingIssue, automaticIssue, cutoffIso, drawIso, cutoff, this, draw, errors))
        // These fields lose their error mark on edit. The two time buttons are cleared by
        // openCreateFormUpdateDates instead.
        errors.bind(title, issue, total, shares, organizer)
        // A missing or unknown draft lottery gives index -1, which becomes 0, the first entry
        // (fc3d). Passing false means no animation.
        lottery.setSelection(lotteryValues.indexOf(draft?.optString("lottery")).coerceAtLeast(0), false)
        listOf(ledger.text("发起合买", 18f), title, lottery, issue, cutoff.element, draw.element, total, shares, organizer, description, feedback)
            .forEach(content::addView)
        val submit = Ref.ObjectRef<Button>()
        submit.element = ledger.button("提交合买", true) {
            val amount = total.text.toString().toDoubleOrNull()
            val count = shares.text.toString().toDoubleOrNull()
            // An empty organizer field counts as zero shares.
            val own = organizer.text.toString().toDoubleOrNull() ?: 0.0
            // Insertion order decides which field gets focus: the first problem in the checks
            // below.
            val problems = LinkedHashMap<View, String>()
            if (title.text.isBlank()) problems[title] = "请填写合买标题"
            if (issue.text.isBlank()) problems[issue] = "请填写期号"
            if (amount == null || amount <= 0.0 || !NativeGroupBuyData.validMoney(amount)) problems[total] = "请填写有效金额"
            if (count == null || count < 1.0) problems[shares] = "请填写总份数"
            // Example: total shares 10 and organizer shares 12 mark the organizer field.
            if (count != null && own > count) problems[organizer] = "认购份数不能超过总份数"
            if (cutoffIso.element.isBlank()) problems[cutoff.element] = "请选择截止时间"
            if (drawIso.element.isBlank()) problems[draw.element] = "请选择开奖时间"
            // show returns true when any problem exists, and the submit stops there.
            if (errors.show(problems)) return@button
            // The lottery code comes from the same index as the spinner label.
            val body = JSONObject().put("title", title.text.toString().trim()).put("lottery", lotteryValues[lottery.selectedItemPosition])
                .put("issue", issue.text.toString().trim()).put("totalAmount", amount).put("totalShares", count)
                .put("organizerShares", own).put("applicationCutoffAt", cutoffIso.element).put("drawAt", drawIso.element)
                .put("description", description.text.toString().trim())
            submit.element.isEnabled = false
            scope.launch {
                try {
                    val created = NativeGroupBuyData.parseDetail(api.request("/api/business/group-buys", "POST", body))
                    // On success the detail replaces the form, so the button is not re-enabled.
                    loadDetail(created.groupBuy.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: NativeApiException) {
                    submit.element.isEnabled = true
                    feedback.text = error.error.message; feedback.appTextColor { COLOR_ERROR }
                } catch (error: Exception) {
                    submit.element.isEnabled = true
                    feedback.text = error.message ?: "合买发起失败"; feedback.appTextColor { COLOR_ERROR }
                }
            }
        }
        content.addView(submit.element)
    }

    /** The next issue and its times for a lottery: this version names no endpoint for them, so the form is filled by hand. */
    @Suppress("UNUSED_PARAMETER")
    internal fun fetchCreateSchedule(lottery: String, onPlan: (NativeGroupBuySchedule.Plan) -> Unit, onError: (String) -> Unit) =
        onError("请手动填写期号并选择截止和开奖时间")

    /**
     * Because the overload above only reports an error, this one only sets info to that message.
     * issue and onDraw are left untouched.
     */
    internal fun fetchCreateSchedule(lottery: String, issue: EditText, info: TextView, onDraw: (String) -> Unit) =
        fetchCreateSchedule(lottery, { plan ->
            issue.setText(plan.issue)
            info.text = "第${plan.issue}期 · 截止 ${formatCreateDateTime(plan.cutoff.toString())}"
            onDraw(plan.draw.toString())
        }, { message -> info.text = message })

    /**
     * An empty formatted result shows as "未设置".
     */
    internal fun formatCreateDateTime(iso: String): String = NativeGroupBuySchedule.format(iso).ifBlank { "未设置" }

    /**
     * Returns null when the bytes are not a decodable image.
     */
    internal fun decodeTicketProof(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /** A ticket photo as the server takes it: JPEG, at most 1600 px on the long side, in Base64. */
    internal fun encodeProofBitmap(bitmap: Bitmap): String {
        // Example: 4000×3000 gives scale 0.4 and a size of 1600×1200. An image whose long side is
        // 1600 or less keeps scale 1 and is not resized.
        val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
        val sized = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
        val bytes = ByteArrayOutputStream().use { out -> sized.compress(Bitmap.CompressFormat.JPEG, 85, out); out.toByteArray() }
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (sized !== bitmap) sized.recycle()
        // NO_WRAP keeps the Base64 on one line, with no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun field(hint: String, value: String, decimal: Boolean = false) = EditText(this).apply {
        this.hint = hint; contentDescription = hint; setText(value)
        if (decimal) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
}

/** The create form's two time buttons show the chosen times; a chosen time clears its error. */
internal fun openCreateFormUpdateDates(
    cutoff: Ref.ObjectRef<Button>, cutoffIso: Ref.ObjectRef<String>, activity: NativeGroupBuyActivity,
    draw: Ref.ObjectRef<Button>, drawIso: Ref.ObjectRef<String>, errors: NativeFormErrors,
) {
    // A button shows "未设置" until a time is chosen. Choosing one removes that button's error.
    cutoff.element?.let { it.text = "截止时间 · ${activity.formatCreateDateTime(cutoffIso.element)}"; if (cutoffIso.element.isNotBlank()) it.error = null }
    draw.element?.let { it.text = "开奖时间 · ${activity.formatCreateDateTime(drawIso.element)}"; if (drawIso.element.isNotBlank()) it.error = null }
    // An empty map makes show clear the marks on every field, including the text fields, and
    // return false.
    errors.show(emptyMap())
}

/** One section of a group buy's detail: 0 participants, 1 orders, 2 ticket proofs, 3 events. */
internal fun renderDetailSelect(content: LinearLayout, activity: NativeGroupBuyActivity, data: NativeGroupBuyDetail, item: NativeGroupBuyItem, selectedIndex: Int) {
    content.removeAllViews()
    // A new ledger helper is made on each call; nothing is kept between sections.
    val ledger = NativeGroupBuyLedgerUi(activity)
    // Any index other than 0, 1 or 2 shows the events.
    val rows: List<View> = when (selectedIndex) {
        0 -> data.participants.map { ledger.text("${it.displayName} · ${it.shares}份 · ¥${it.amount} · ${it.status}") }
        1 -> data.orders.map { order ->
            ledger.column().apply {
                addView(ledger.text("${order.displayName} · ${order.shares}份 · ¥${order.amount} · ${order.status}"))
                // The confirm and reject buttons appear only when the server allows them for that
                // order.
                if (order.canConfirm) addView(ledger.button("确认") { activity.confirmOrder(item, order, "confirm") })
                if (order.canReject) addView(ledger.button("拒绝") { activity.confirmOrder(item, order, "reject") })
            }
        }
        2 -> data.ticketProofs.map { ledger.text("${it.caption} · ${it.createdAt}") }
        else -> data.events.map { ledger.text("${activity.formatCreateDateTime(it.createdAt)} · ${it.actorName} · ${it.eventType}", secondary = true) }
    }
    rows.forEach(content::addView)
    // An empty section shows a single placeholder line.
    if (rows.isEmpty()) content.addView(ledger.text("暂无记录", secondary = true))
}

/** A store that cannot confirm money leaves only in-store payment. */
internal fun updateStorePayment(stores: List<NativeGroupBuyRegistrationStore>, store: Spinner, payment: RadioGroup) {
    // No selection, or a store that can't confirm money, gives false.
    val canConfirm = stores.getOrNull(store.selectedItemPosition)?.canConfirmMoney == true
    // A payment group without a second option is left as it is.
    val confirmed = payment.getChildAt(1) ?: return
    confirmed.isEnabled = canConfirm
    // When confirming is not possible, the choice is forced back to in-store payment, so the
    // request at 557 sends false.
    if (!canConfirm) (payment.getChildAt(0) as? RadioButton)?.isChecked = true
}
