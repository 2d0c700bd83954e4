/*
 * Shows one store customer's profile, service duty owners and actions, and lets permitted staff
 * reassign duties or start a chat. onCreate takes the store and customer ids from the intent.
 * reload then makes three API calls in one read block and builds a single Detail snapshot. render
 * turns that snapshot into three cards. The assignment dialog and openConversation send writes
 * based on that same snapshot, and clearPrivateData discards it.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.NativeCustomerInsightsActivity
import com.elvozo.app.chat.ui.NativePrivatePanelActivity
import org.json.JSONObject

class NativeCustomerDetailActivity : NativePrivatePanelActivity() {
    /**
     * Groups the results of one reload, so rendering and the assignment dialog see the same
     * customer, permissions and assignments.
     */
    private data class Detail(
        val customer: NativeStoreCustomer,
        val access: NativeStoreMemberAccess,
        val assignments: List<NativeCustomerAssignment>
    )

    /**
     * Zero means the extra was absent. reload only fetches when both ids are positive.
     */
    private var storeId: Long = 0L
    private var customerId: Long = 0L
    /**
     * Set only after a successful load, and cleared again by clearPrivateData.
     */
    private var detail: Detail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra(EXTRA_STORE_ID, 0L)
        customerId = intent.getLongExtra(EXTRA_CUSTOMER_ID, 0L)
        page("客户详情", "门店私密")
    }

    override fun clearPrivateData() {
        detail = null
    }

    override fun reload() {
        // Shows a fixed message instead of calling the API with an invalid id in the path.
        if (storeId <= 0L || customerId <= 0L) {
            body.removeAllViews()
            body.addView(label("客户或门店编号不可用"))
            return
        }
        // All three calls and the parsing happen in the first lambda. Its Detail result is handed
        // to the second lambda, so any exception thrown here stops before anything is rendered.
        read({
            val customerResponse = objectCall("/api/business/customers?storeId=$storeId")
            val membersResponse = objectCall("/api/business/stores/$storeId/members")
            val assignmentsResponse = objectCall(
                "/api/business/stores/$storeId/customers/$customerId/assignments"
            )
            // The endpoint returns every customer of the store, so this customer is picked out by
            // id. A customer missing from that list throws instead of rendering a partial detail.
            val customer = NativeStoreOperationsData.parseCustomers(response(customerResponse))
                .firstOrNull { customer -> customer.id == customerId }
                ?: throw IllegalStateException("客户不存在或已不属于当前门店")
            Detail(
                customer = customer,
                access = NativeStorePermissionData.parse(
                    response(membersResponse),
                    AuthStore.userId()
                ),
                assignments = NativeStoreOperationsData.parseCustomerAssignments(
                    response(assignmentsResponse)
                )
            )
        }) { loaded ->
            detail = loaded
            render(loaded)
        }
    }

    private fun render(current: Detail) {
        val customer = current.customer
        card().apply {
            addView(label(customer.name, 20f))
            addView(
                label(
                    "${importanceLabel(customer.importance)}客户 · " +
                        if (customer.linkedUserId == null) {
                            "未绑定软件账号"
                        } else {
                            "已绑定软件账号"
                        }
                )
            )
            addView(
                label(
                    NativeCustomerEdits.contactLabel(
                        "手机",
                        customer.phone,
                        customer.fieldPermissions.phoneView
                    )
                )
            )
            addView(
                label(
                    NativeCustomerEdits.contactLabel(
                        "微信",
                        customer.wechat,
                        customer.fieldPermissions.wechatView
                    )
                )
            )
            val preferences = customer.preferences.ifBlank { "未记录" }
            addView(label("客户喜好：$preferences"))
            val notes = customer.notes.ifBlank { "未记录" }
            addView(label("备注：$notes"))
            // An empty tag list joins to an empty string, which ifBlank replaces with the
            // placeholder.
            val tags = customer.tags.joinToString(" · ").ifBlank { "未设置" }
            addView(label("标签：$tags"))
        }
        card().apply {
            addView(label("服务分工", 18f))
            // Only active assignments count. If two are active for one dutyKey, associateBy keeps
            // the later one.
            val active = current.assignments.filter { assignment -> assignment.status == "active" }
            val byDuty = active.associateBy { assignment -> assignment.dutyKey }
            // Every duty in DUTIES gets a row, including duties with no active assignment.
            DUTIES.forEach { duty ->
                val assignment = byDuty[duty.first]
                val owner = assignment?.staffName ?: "未分配"
                addView(label("${duty.second}：$owner"))
                // Without customer.manage, no adjust buttons appear, and one explanatory line is
                // added after the loop instead.
                if (current.access.can("customer.manage")) {
                    addView(button("调整${duty.second}") {
                        openAssignmentDialog(current, duty.first, assignment)
                    })
                }
            }
            if (!current.access.can("customer.manage")) {
                addView(label("当前账号可查看服务分工，但没有转交客户服务权限。"))
            }
        }
        card().apply {
            addView(label("客户操作", 18f))
            if (current.access.can("customer.summary.view")) {
                addView(button("打开内部助手") {
                    startActivity(NativeCustomerInsightsActivity.intent(this@NativeCustomerDetailActivity, storeId, customerId))
                })
            }
            // The chat button only exists when the customer is linked to an app account, because
            // the conversation is created with that user id.
            customer.linkedUserId?.let { userId ->
                addView(primaryButton("发起客户会话") {
                    openConversation(userId)
                })
            }
            addView(label("资料修改、账号绑定和渠道身份继续在客户列表中处理。"))
        }
    }

    private fun openAssignmentDialog(
        current: Detail,
        dutyKey: String,
        assignment: NativeCustomerAssignment?
    ) {
        // Checks the permission again even though the button is only shown with it, so the dialog
        // cannot be opened without it.
        if (!current.access.can("customer.manage")) {
            throw IllegalArgumentException("当前账号没有转交客户服务权限")
        }
        // An empty candidate list throws before any dialog is built.
        val candidates = NativeStoreOperationsData.assignmentCandidates(current.access.members, dutyKey)
        if (candidates.isEmpty()) {
            throw IllegalArgumentException("当前没有具备${dutyLabel(dutyKey)}权限的在岗成员")
        }
        val form = form()
        form.addView(label("选择新的${dutyLabel(dutyKey)}负责人"))
        val selector = Spinner(this).apply {
            minimumHeight = dp(48)
            adapter = ArrayAdapter(
                this@NativeCustomerDetailActivity,
                android.R.layout.simple_spinner_dropdown_item,
                candidates.map(NativeStoreOperationsData::memberName)
            )
            // This local index shadows the Detail parameter. A candidate's id is read from userId,
            // then id, then 0. For example, a candidate {"id": 7} is preselected when the existing
            // assignment's staffUserId is 7. With no match the index is -1 and the spinner keeps
            // its default selection.
            val current = candidates.indexOfFirst { candidate ->
                assignment?.staffUserId == candidate.optLong("userId", candidate.optLong("id", 0L))
            }
            if (current >= 0) setSelection(current)
        }
        form.addView(selector, LinearLayout.LayoutParams(-1, dp(48)))
        val note = field(form, "转交说明", max = 500)
        confirm("调整${dutyLabel(dutyKey)}", form, "保存分工") {
            // The spinner adapter was built from candidates in the same order, so its selected
            // position indexes straight back into that list.
            val selected = candidates[selector.selectedItemPosition]
            val staffUserId = selected.optLong("userId", selected.optLong("id", 0L))
            val payload = JSONObject()
                .put("staffUserId", staffUserId)
                .put("note", note.text.toString().trim())
            write {
                val saved = objectCall(
                    "/api/business/stores/$storeId/customers/$customerId/assignments/$dutyKey",
                    "PUT",
                    payload
                )
                // The saved response must echo both the duty key and the chosen staff id.
                // Otherwise the block throws instead of returning the success message.
                if (saved.optString("dutyKey") != dutyKey ||
                    saved.optLong("staffUserId") != staffUserId
                ) {
                    throw IllegalArgumentException("服务分工保存结果无法确认")
                }
                "${dutyLabel(dutyKey)}已交给${NativeStoreOperationsData.memberName(selected)}"
            }
        }
    }

    private fun openConversation(userId: Long) {
        val payload = JSONObject()
            .put("storeId", storeId)
            .put("customerUserId", userId)
        write {
            val conversation = objectCall("/api/business/store-conversations", "POST", payload)
            // A missing or non-positive id throws before ChatActivity is started.
            val conversationId = conversation.optLong("id", 0L)
            if (conversationId <= 0L) {
                throw IllegalArgumentException("客户会话响应缺少会话编号")
            }
            startActivity(ChatActivity.intent(this, conversationId))
            "客户会话已打开"
        }
    }

    /**
     * Wraps JSON that has already been fetched as a status-200 response, so the parsers that take
     * NativeHttpResponse can be reused.
     */
    private fun response(data: JSONObject): NativeHttpResponse {
        return NativeHttpResponse(200, data.toString(), data)
    }

    /**
     * Any importance value other than the two known ones is shown as 普通.
     */
    private fun importanceLabel(value: String): String {
        return when (value) {
            "important" -> "重要"
            "secondary" -> "次要"
            else -> "普通"
        }
    }

    private fun dutyLabel(value: String): String {
        // An unknown duty key is shown as the raw key.
        return DUTIES.firstOrNull { duty -> duty.first == value }?.second ?: value
    }

    companion object {
        private const val EXTRA_STORE_ID = "native_customer_store_id"
        private const val EXTRA_CUSTOMER_ID = "native_customer_id"

        /**
         * Pairs of the server-side duty key and its display label. Their order sets the order of
         * the rows in the duty card.
         */
        private val DUTIES = listOf(
            "ticketing" to "出票服务",
            "basic_support" to "基础咨询",
            "technical" to "技术支持"
        )

        /**
         * Builds the launch intent carrying the two ids that onCreate reads back.
         */
        fun intent(context: Context, storeId: Long, customerId: Long): Intent {
            return Intent(context, NativeCustomerDetailActivity::class.java)
                .putExtra(EXTRA_STORE_ID, storeId)
                .putExtra(EXTRA_CUSTOMER_ID, customerId)
        }
    }
}
