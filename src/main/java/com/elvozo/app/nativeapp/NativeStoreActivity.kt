/*
 * Store management, opened from the store workbench's "门店管理" row (extra managed_store_id) or
 * straight at a section with intent(ctx, section, storeId) (the acquisition funnel opens
 * "customers"). Sections: the store profile (edit, delete with the typed name), customers (list,
 * create/edit through CustomerDialogClickListener), members and their permissions (PermissionSelector*Listener),
 * sales (customer and lottery filters) and tickets (status, priority, channel and assignee
 * filters). Each load runs under taskSession; a superseded reply is dropped.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.R
import com.elvozo.app.chat.ui.NativeBusinessTaskData
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class NativeStoreActivity : Activity() {
    companion object {
        private const val EXTRA_SECTION = "native_store_section"
        /**
         * Each pair is a section key and its tab label; the list order is the tab order, and the
         * keys are the only values onCreate accepts from the section extra.
         */
        private val SECTIONS = listOf("dashboard" to "门店", "customers" to "客户", "members" to "成员", "sales" to "销售", "tickets" to "工单")
        /**
         * Spinner position and this list's index line up, so the customer dialog maps a selected
         * position straight back to its importance key.
         */
        private val IMPORTANCE = listOf("normal" to "普通", "important" to "重要", "vip" to "VIP")

        fun intent(context: Context): Intent = Intent(context, NativeStoreActivity::class.java)

        /**
         * The store id extra goes in beside the section; when it is absent or 0, reload picks a
         * managed store itself.
         */
        fun intent(context: Context, section: String, storeId: Long): Intent =
            intent(context).putExtra(EXTRA_SECTION, section).putExtra(NativeStoreAccess.EXTRA_STORE_ID, storeId)

        /** The customer dialog's save: a new customer (id 0) is created, an existing one patched. */
        @JvmStatic
        internal fun onCustomerDialogClick(
            name: EditText, activity: NativeStoreActivity, importance: Spinner, phone: EditText, wechat: EditText,
            preferences: EditText, notes: EditText, tags: EditText, consentGiven: CheckBox, consentSource: EditText,
            customer: NativeStoreCustomer, dialog: DialogInterface, which: Int,
        ) {
            // Only the save button builds a request; any other button index leaves without
            // touching the server.
            if (which != DialogInterface.BUTTON_POSITIVE) return
            // Text fields are trimmed. Tags split on both ASCII and full-width commas, and empty
            // pieces are dropped, so "a, b，,c" becomes ["a","b","c"]. A spinner with no selection
            // reports -1, which coerceAtLeast turns into 0, the "normal" entry.
            val proposed = JSONObject()
                .put("name", name.text.toString().trim())
                .put("importance", IMPORTANCE[importance.selectedItemPosition.coerceAtLeast(0)].first)
                .put("phone", phone.text.toString().trim())
                .put("wechat", wechat.text.toString().trim())
                .put("preferences", preferences.text.toString().trim())
                .put("notes", notes.text.toString().trim())
                .put("tags", JSONArray(tags.text.toString().split(',', '，').map(String::trim).filter(String::isNotEmpty)))
                .put("consentGiven", consentGiven.isChecked)
                .put("consentSource", consentSource.text.toString().trim())
            // The create or patch choice yields a path, method and body triple, so one submit call
            // covers both cases.
            val request = try {
                // The placeholder customer from showCustomerDialog has id 0, so a new customer
                // always takes this POST branch, tagged with the activity's current storeId.
                if (customer.id <= 0L) {
                    Triple("/api/business/customers", "POST", NativeCustomerEdits.create(activity.access, proposed).put("storeId", activity.storeId))
                } else {
                    // The two flags say whether the phone or WeChat text differs from the stored
                    // value, so NativeCustomerEdits.update can treat those contact fields as
                    // edited only when they changed.
                    val patch = NativeCustomerEdits.update(customer, proposed, proposed.optString("phone") != customer.phone, proposed.optString("wechat") != customer.wechat)
                    // An empty patch means no field changed; no request is sent.
                    if (patch.length() == 0) return activity.toast("客户资料没有变化")
                    Triple("/api/business/customers/${customer.id}", "PATCH", patch)
                }
            } catch (error: IllegalArgumentException) {
                // create and update report invalid input as IllegalArgumentException; the toast
                // shows its message, or a default when the message is null.
                return activity.toast(error.message ?: "客户资料无效")
            }
            dialog.dismiss()
            // submit reloads the current section after the save succeeds, which redraws the
            // customer list.
            activity.submit(request.first, request.second, request.third, "客户资料已保存")
        }

        /** Opens or closes a member's permission list, building its boxes on first open. */
        @JvmStatic
        internal fun onPermissionSelectorClick(layout: LinearLayout, summary: TextView, title: String, catalog: List<*>, selected: Set<*>, view: View) {
            // The boxes are built only on the first open, while the layout has no children; later
            // clicks only toggle visibility, so ticks made earlier stay as they are.
            if (layout.childCount == 0) {
                // The layout was created with the activity as its context in renderMembers, which
                // makes this cast hold.
                val activity = layout.context as NativeStoreActivity
                catalog.filterIsInstance<NativeStorePermissionEntry>().forEach { entry ->
                    val box = CheckBox(activity).apply { text = "${entry.group} · ${entry.label}"; isChecked = entry.key in selected }
                    // Every box's listener shares the same selected set and summary view, so any
                    // tick updates the one count shown in the member's heading.
                    box.setOnCheckedChangeListener(PermissionSelectorCheckedListener(selected, entry, activity, box, summary, layout, title, catalog))
                    layout.addView(box)
                }
            }
            // Visible becomes GONE and anything else becomes VISIBLE, so each click on the summary
            // flips the list.
            layout.visibility = if (layout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        @JvmStatic
        internal fun onPermissionSelectorChecked(
            selected: Set<*>, entry: NativeStorePermissionEntry, activity: NativeStoreActivity, checkBox: CheckBox,
            summary: TextView, layout: LinearLayout, title: String, catalog: List<*>, button: CompoundButton, isChecked: Boolean,
        ) {
            // The set is the LinkedHashSet<String> that renderMembers built. It is changed in
            // place, so that member's save button sends whatever is ticked at the moment it is
            // pressed.
            @Suppress("UNCHECKED_CAST")
            val keys = selected as MutableSet<String>
            if (isChecked) keys += entry.key else keys -= entry.key
            // For example, with 3 keys ticked out of a 12-entry catalog, the heading reads
            // "title（3/12项）".
            summary.text = "$title（${keys.size}/${catalog.size}项）"
        }
    }

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs
     * the view updates after each request on the main thread. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The API client is created on first use rather than during construction.
     */
    internal val api by lazy { NativeApiClient(this) }
    /**
     * Every load takes a token from this session; a reply whose token is no longer current is
     * dropped.
     */
    internal val taskSession = NativeTaskSession()
    /**
     * 0 means no store has been resolved yet; reload replaces it with the store it picked.
     */
    internal var storeId = 0L
    internal var section = "dashboard"
    /**
     * This member and permission state is only replaced when a load included the members group, so
     * other sections keep the last loaded value.
     */
    internal var access = NativeStoreMemberAccess()
    /**
     * When set, the customer list query adds channelId; customerPage is sent as the page
     * parameter.
     */
    internal var customerChannelFilter: Long? = null
    internal var customerPage = 0
    internal val selectedCustomerIds = LinkedHashSet<Long>()
    /**
     * The sales and ticket filters below are read into the query strings each time their section
     * loads.
     */
    internal var salesCustomerFilter: Long? = null
    internal var salesLotteryFilter = "all"
    internal var ticketStatusFilter = "all"
    internal var ticketPriorityFilter = "all"
    internal var ticketChannelFilter: Long? = null
    internal var ticketAssignedFilter = "all"
    /**
     * Both this field and customers are assigned only after a reply that is still current.
     */
    private var management: NativeStoreManagementState? = null
    private var customers: List<NativeStoreCustomer> = emptyList()
    private lateinit var tabs: LinearLayout
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra(NativeStoreAccess.EXTRA_STORE_ID, 0L)
        // An unknown or missing section key falls back to the dashboard.
        section = intent.getStringExtra(EXTRA_SECTION)?.takeIf { key -> SECTIONS.any { it.first == key } } ?: "dashboard"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { AppColors.page } }
        val header = FrameLayout(this).apply { appBackgroundColor { AppColors.panel } }
        header.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_chat_back); appImageTint { AppColors.text }; appBackground { null }
            contentDescription = "返回"; setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START or Gravity.CENTER_VERTICAL))
        header.addView(TextView(this).apply {
            text = "门店管理"; textSize = 18f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            appTextColor { AppColors.text }
        }, FrameLayout.LayoutParams(-1, dp(52)).apply { leftMargin = dp(48); rightMargin = dp(48) })
        tabs = LinearLayout(this)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(24)) }
        root.addView(header, LinearLayout.LayoutParams(-1, dp(52)))
        root.addView(tabs, LinearLayout.LayoutParams(-1, -2))
        // Zero height with weight 1 lets the scrolling content take whatever height the header and
        // tabs leave.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        reload()
    }

    override fun onDestroy() {
        // The task session is cancelled before the scope, so its tokens are no longer current
        // before the coroutines are cancelled.
        taskSession.cancel(); scope.cancel()
        super.onDestroy()
    }

    private fun renderTabs() {
        tabs.removeAllViews()
        SECTIONS.forEach { (key, label) ->
            tabs.addView(button(if (key == section) "[$label]" else label) { section = key; reload() }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** Reloads the current section with every group its load plan names. */
    internal fun reload() {
        // The tabs are redrawn on every reload so the brackets follow the section.
        renderTabs()
        // begin() makes any earlier load's token stale, and the check after the awaits relies on
        // that.
        val token = taskSession.begin()
        content.removeAllViews()
        content.addView(line("正在读取门店…"))
        scope.launch {
            try {
                val account = api.request("/api/business/account/profile")
                val stores = api.request("/api/business/stores")
                // An explicit storeId wins. Otherwise the account's managed stores, widened when
                // the account is a system admin, go to NativeStoreAccess.select; if nothing comes
                // back, the id is 0.
                val id = if (storeId > 0L) storeId else NativeStoreAccess.select(NativeStoreAccess.managedStores(stores, NativeStoreAccess.isSystemAdmin(account)), 0L)?.id ?: 0L
                val state = NativeStoreManagementData.parse(account, stores, api.request("/api/business/stores/$id/alliance-buy-access"), id)
                // The section decides which extra groups are read, so the profile tab skips the
                // members, customers and sales calls.
                val groups = NativeStoreLoadPlan.groups(section)
                // Customers need the member access too, because the add button depends on
                // access.can("customer.add").
                val loadedAccess = if (NativeStoreLoadPlan.MEMBERS in groups || NativeStoreLoadPlan.CUSTOMERS in groups) {
                    NativeStorePermissionData.parse(api.request("/api/business/stores/$id/members"), state.actorId)
                } else null
                // A filter of 5 adds "&channelId=5"; with no filter the suffix is empty.
                val channel = customerChannelFilter?.let { "&channelId=$it" }.orEmpty()
                val loadedCustomers = if (NativeStoreLoadPlan.CUSTOMERS in groups) {
                    NativeStoreOperationsData.parseCustomers(api.request("/api/business/customers?storeId=$id&page=$customerPage$channel"))
                } else emptyList()
                // With lottery "all" and customer 42 the query ends "&lottery=all&customerId=42";
                // with no customer filter that parameter is left off.
                val sales = if (NativeStoreLoadPlan.SALES in groups) NativeStoreOperationsData.parseSalesSummary(api.request(
                    "/api/business/store-operations/sales-summary?storeId=$id&lottery=$salesLotteryFilter" +
                        salesCustomerFilter?.let { "&customerId=$it" }.orEmpty()
                )) else null
                // A newer reload, a tab switch, or onDestroy has taken a new token; this reply
                // would overwrite its page, so it is dropped.
                if (!taskSession.isCurrent(token)) return@launch
                // The resolved id is stored so that later submits and the tickets query use the
                // same store.
                storeId = id
                loadedAccess?.let { access = it }
                customers = loadedCustomers
                management = state
                content.removeAllViews()
                when (section) {
                    "customers" -> renderCustomers()
                    "members" -> renderMembers()
                    "sales" -> sales?.let(::renderSales)
                    "tickets" -> reloadTicketsOnly()
                    else -> renderProfile(state.profile)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine rather than appearing as a
                // load error.
                throw error
            } catch (error: NativeApiException) {
                // Errors from a superseded load are ignored, so they cannot replace a newer page.
                if (taskSession.isCurrent(token)) showError(error.error.message)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) showError(error.message ?: "门店读取失败")
            }
        }
    }

    /** Reads the ticket list alone under the current filters. */
    internal fun reloadTicketsOnly() {
        // A new token also makes any ticket or section load still in flight stale.
        val token = taskSession.begin()
        scope.launch {
            try {
                // For example: "storeId=7&status=all&priority=urgent&assigned=mine", with
                // "&channelId=3" added only when a channel filter is set.
                val query = "storeId=$storeId&status=$ticketStatusFilter&priority=$ticketPriorityFilter&assigned=$ticketAssignedFilter" +
                    ticketChannelFilter?.let { "&channelId=$it" }.orEmpty()
                val tickets = NativeStoreOperationsData.parseTickets(api.request("/api/business/store-operations/tickets?$query"))
                // The stale check runs before the content is cleared, so a superseded reply leaves
                // the current page untouched.
                if (!taskSession.isCurrent(token)) return@launch
                content.removeAllViews()
                // Each spinner's selection is the filter's index in its key list. A key not in the
                // list gives -1, which spinner() shows as the first choice. Each listener gets the
                // same key list the index came from.
                content.addView(row(
                    spinner(listOf("全部状态", "待接单", "处理中", "已完成"), listOf("all", "pending_acceptance", "in_progress", "completed").indexOf(ticketStatusFilter))
                        .apply { onItemSelectedListener = TicketStatusFilterListener(listOf("all", "pending_acceptance", "in_progress", "completed"), this@NativeStoreActivity) },
                    spinner(listOf("全部优先级", "普通", "紧急"), listOf("all", "normal", "urgent").indexOf(ticketPriorityFilter))
                        .apply { onItemSelectedListener = TicketPriorityFilterListener(listOf("all", "normal", "urgent"), this@NativeStoreActivity) },
                    spinner(listOf("全部处理人", "我的", "未分配"), listOf("all", "mine", "unassigned").indexOf(ticketAssignedFilter))
                        .apply { onItemSelectedListener = TicketAssignedFilterListener(listOf("all", "mine", "unassigned"), this@NativeStoreActivity) },
                ))
                // A status with no entry in the shared status map is shown as its raw key.
                tickets.forEach { content.addView(line("${it.ticketNumber} · ${it.customerName} · ${NativeBusinessTaskData.statuses[it.status] ?: it.status}\n${it.summary}")) }
                if (tickets.isEmpty()) content.addView(line("暂无工单"))
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) showError(error.error.message)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) showError(error.message ?: "工单读取失败")
            }
        }
    }

    /**
     * Blank owner and store number show "-", blank address and contact show "未填写"; the edit and
     * delete buttons appear only when the profile's flags allow them.
     */
    private fun renderProfile(profile: NativeStoreManagementProfile) {
        content.addView(line(profile.name, bold = true))
        content.addView(line("店主：${profile.ownerName.ifBlank { "-" }} · 店号：${profile.storeNumber.ifBlank { "-" }}"))
        content.addView(line("地址：${profile.address.ifBlank { "未填写" }}"))
        content.addView(line("联系方式：${profile.contact.ifBlank { "未填写" }}"))
        content.addView(line("邀请码：${profile.inviteCode}"))
        if (profile.canEditProfile) content.addView(button("编辑门店资料") { editProfile(profile) })
        if (profile.canDelete) content.addView(button("删除门店") { confirmDelete(profile) })
    }

    private fun editProfile(profile: NativeStoreManagementProfile) {
        val name = field("店名", profile.name)
        val address = field("门店地址", profile.address)
        val contact = field("联系方式", profile.contact)
        val number = field("门店店号", profile.storeNumber)
        val shared = CheckBox(this).apply { text = "共享余额"; isChecked = profile.sharedBalanceEnabled }
        val form = FormView(this).apply {
            addView(LinearLayout(this@NativeStoreActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
                listOf(name, address, contact, number, shared).forEach(::addView)
            })
        }
        AlertDialog.Builder(this).setTitle("编辑门店资料").setView(form).setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val patch = try {
                    // profilePatch validates the input and reports problems as
                    // IllegalArgumentException; its message becomes the toast, and no request is
                    // sent.
                    NativeStoreManagementData.profilePatch(profile, name.text.toString(), address.text.toString(),
                        contact.text.toString(), number.text.toString(), shared.isChecked)
                } catch (error: IllegalArgumentException) {
                    return@setPositiveButton toast(error.message ?: "门店资料无效")
                }
                submit("/api/business/stores/${profile.id}", "PATCH", patch, "门店资料已保存")
            }.show()
    }

    private fun confirmDelete(profile: NativeStoreManagementProfile) {
        // The confirmation field starts empty.
        val typed = field("输入门店名确认", "")
        val dialog = AlertDialog.Builder(this).setTitle("删除门店").setMessage("删除后不可恢复，请输入「${profile.name}」确认")
            .setView(typed).setNegativeButton("取消", null).setPositiveButton("删除") { _, _ ->
                submit("/api/business/stores/${profile.id}", "DELETE", null, "门店已删除") { finish() }
            }.show()
        // AlertDialog creates its buttons only when show() runs, so the button is fetched after
        // show.
        val action = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // This is run once right away so the button starts in the state the empty field gives; the
        // watcher then rechecks on each edit.
        updateDeleteConfirmation(action, profile, typed)
        typed.addTextChangedListener(DeleteConfirmationWatcher(action, profile, typed))
    }

    private fun renderCustomers() {
        // The add button appears only when the member access grants customer.add.
        if (access.can("customer.add")) content.addView(button("新增客户") { showCustomerDialog(null) })
        customers.forEach { customer ->
            content.addView(line("${customer.name} · ${IMPORTANCE.firstOrNull { it.first == customer.importance }?.second ?: customer.importance}\n" +
                NativeCustomerEdits.contactLabel("电话", customer.phone, customer.fieldPermissions.phoneView)).apply {
                setOnClickListener { showCustomerDialog(customer) }
            })
        }
        // The empty-list line appears after the optional add button.
        if (customers.isEmpty()) content.addView(line("暂无客户"))
    }

    private fun showCustomerDialog(existing: NativeStoreCustomer?) {
        // With no customer, an id-0 placeholder with "normal" importance and blank fields fills
        // the form, which makes the save path create a customer.
        val customer = existing ?: NativeStoreCustomer(0L, "", null, "normal", "", "", "", "", emptyList(), "", false)
        val name = field("客户名称", customer.name)
        // An unknown importance gives indexOfFirst -1, and spinner() turns that into the first
        // entry, "normal".
        val importance = spinner(IMPORTANCE.map { it.second }, IMPORTANCE.indexOfFirst { it.first == customer.importance })
        val phone = field("电话", customer.phone).apply { inputType = InputType.TYPE_CLASS_PHONE }
        val wechat = field("微信", customer.wechat)
        val preferences = field("偏好", customer.preferences)
        val notes = field("备注", customer.notes)
        val tags = field("标签（逗号分隔）", customer.tags.joinToString(","))
        val consent = CheckBox(this).apply { text = "客户已同意登记联系方式"; isChecked = customer.consentGiven }
        val source = field("同意来源", customer.consentSource)
        val form = FormView(this).apply {
            addView(LinearLayout(this@NativeStoreActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
                listOf(name, importance, phone, wechat, preferences, notes, tags, consent, source).forEach(::addView)
            })
        }
        AlertDialog.Builder(this).setTitle(if (existing == null) "新增客户" else "编辑客户").setView(form)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", CustomerDialogClickListener(name, this, importance, phone, wechat, preferences, notes, tags, consent, source, customer))
            .show()
    }

    /**
     * Each member gets a heading that can be clicked, a hidden box list, and, where allowed, a
     * save button; all three share one selected set.
     */
    private fun renderMembers() {
        access.members.forEach { member ->
            val userId = member.optLong("userId", member.optLong("id"))
            // This copy of the member's permissions is the set the check boxes edit in place.
            val selected = LinkedHashSet(NativeStoreOperationsData.arrayStrings(member.optJSONArray("permissions")))
            val title = NativeStoreOperationsData.memberName(member)
            val summary = line("$title（${selected.size}/${access.catalog.size}项）", bold = true)
            val boxes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
            summary.setOnClickListener(PermissionSelectorClickListener(boxes, summary, title, access.catalog, selected))
            content.addView(summary)
            content.addView(boxes)
            // Owners never get a save button, and no one does unless the access allows managing
            // members.
            if (access.canManageMembers && member.optString("memberRole") != "owner") content.addView(button("保存${title}的权限") {
                val body = try {
                    // Missing role, service role, status and chat flag default to salesperson,
                    // sales, active and true. The current selection goes in beside the member's
                    // original permission list.
                    NativeStorePermissionData.grantPayload(access, member.optString("memberRole", "salesperson"),
                        member.optString("serviceRole", "sales"), member.optString("status", "active"), member.optBoolean("chatEnabled", true),
                        "", "", selected, NativeStoreOperationsData.arrayStrings(member.optJSONArray("permissions")))
                } catch (error: IllegalArgumentException) {
                    return@button toast(error.message ?: "权限无效")
                }
                // The PATCH goes to the store resolved by the last load.
                submit("/api/business/stores/$storeId/members/$userId", "PATCH", body, "成员权限已保存")
            })
        }
        if (access.members.isEmpty()) content.addView(line("暂无成员"))
    }

    private fun renderSales(sales: NativeStoreSalesSummary) {
        // Index 0 is "all" in both this key list and the label list, so a spinner position maps to
        // its lottery key.
        val lotteries = listOf("all") + NativeStoreOperationsData.saleLotteries.values
        // The last choice, past the customers, is "all": the listener reads no customer there.
        val customerIds = customers.map { it.id }
        content.addView(row(
            spinner(listOf("全部彩种") + NativeStoreOperationsData.saleLotteries.keys, lotteries.indexOf(salesLotteryFilter))
                .apply { onItemSelectedListener = SalesLotteryFilterListener(lotteries, this@NativeStoreActivity) },
            spinner(customers.map { it.name } + "全部客户", salesCustomerFilter?.let(customerIds::indexOf) ?: customerIds.size)
                .apply { onItemSelectedListener = SalesCustomerFilterListener(customerIds, this@NativeStoreActivity) },
        ))
        // The summary line gives the period, the sale count, the total amount and the customer
        // count.
        content.addView(line("${sales.from} 至 ${sales.to} · ${sales.count}笔 · ¥${sales.totalAmount} · ${sales.customerCount}位客户", bold = true))
        // Each sale shows its lottery label and its raw amount value.
        sales.sales.forEach { content.addView(line("${NativeStoreOperationsData.saleLotteryLabel(it.optString("lottery"))} · ¥${it.opt("amount")}")) }
    }

    /**
     * The request runs in the activity scope. On success it toasts done, then runs after if given,
     * otherwise reloads the current section.
     */
    internal fun submit(path: String, method: String, body: JSONObject?, done: String, after: (() -> Unit)? = null) {
        scope.launch {
            try {
                api.request(path, method, body)
                toast(done)
                // Delete passes finish as after, because there is no store left to reload.
                if (after != null) after() else reload()
            } catch (error: CancellationException) {
                // Rethrown so that cancellation ends the request quietly.
                throw error
            } catch (error: NativeApiException) {
                // Failures only raise a toast; the current page stays as it is.
                toast(error.error.message)
            } catch (error: Exception) {
                toast(error.message ?: "操作失败")
            }
        }
    }

    /**
     * The page is replaced by the message and a retry button that reloads the same section.
     */
    private fun showError(message: String) {
        content.removeAllViews()
        content.addView(line(message))
        content.addView(button("重试") { reload() })
    }

    /**
     * Inside this class the member is chosen over the Activity.toast extension; both show a long
     * toast.
     */
    internal fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * The hint doubles as the content description, so screen readers announce the field.
     */
    private fun field(hint: String, value: String) = EditText(this).apply { this.hint = hint; setText(value); contentDescription = hint }

    private fun spinner(labels: List<String>, selected: Int) = Spinner(this).apply {
        adapter = ArrayAdapter(this@NativeStoreActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        // A -1 index becomes 0. Passing false sets the position without animation.
        setSelection(selected.coerceAtLeast(0), false)
    }

    /**
     * Each view gets weight 1 with zero width, so the spinners share the row equally.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
    }

}

/** The delete button stays off until the typed name matches the store and the account may delete it. */
internal fun updateDeleteConfirmation(action: Button, profile: NativeStoreManagementProfile, typed: EditText) {
    // The field's current text is read on every call, so the check can be repeated after each
    // edit.
    action.isEnabled = NativeStoreManagementData.confirmsDeletion(profile, typed.text.toString())
}
