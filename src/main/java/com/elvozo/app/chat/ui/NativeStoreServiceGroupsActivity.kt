/*
 * Shows one store's registered service groups and its pending customer allocations, and lets the
 * store side classify groups and approve or set aside allocations. reload fetches both lists,
 * checks each row, keeps the group rows in groups and passes the pending rows to render.
 * registerGroup and allocate post changes and check that the response echoes what was sent.
 * allocate reads groups, so it refuses to open while that list is empty. approvedGroups pages
 * through the user's group applications, offering only enterable ones for registration.
 */
package com.elvozo.app.chat.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.elvozo.app.chat.ChatGraph
import org.json.JSONArray
import org.json.JSONObject

class NativeStoreServiceGroupsActivity : NativeServicePageActivity() {
    /**
     * Filled from the "store_id" extra, where a missing extra gives 0; any value of 0 or below
     * makes reload show an error instead of calling the API.
     */
    private var storeId = 0L
    /**
     * reload clears this first, so a failed read leaves it empty and allocate then refuses to run.
     */
    private var groups: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra("store_id", 0L)
        page("客户分群与群分类", savedInstanceState)
    }

    override fun reload() {
        groups = emptyList()
        if (storeId <= 0L) {
            body.removeAllViews(); body.addView(label("门店参数无效")); return
        }
        read({
            // require rejects a row whose category is not a key of categories; the other calls in
            // onEach discard their results, so they matter only through whatever checks those
            // helpers make.
            val groupRows = NativeServiceData.objects(arrayCall("/api/business/store-service/groups?storeId=$storeId")).onEach {
                NativeServiceData.id(it, "conversationId")
                require(NativeServiceData.text(it, "category") in NativeServiceData.categories)
                NativeServiceData.text(it, "title")
                NativeServiceData.text(it, "groupNumber")
            }
            val pending = NativeServiceData.objects(arrayCall("/api/business/store-service/allocations?storeId=$storeId&status=pending")).onEach {
                // Each pending row must belong to this store and still be pending, otherwise
                // require throws and the whole read fails.
                require(NativeServiceData.id(it, "storeId") == storeId && NativeServiceData.text(it, "status") == "pending")
                NativeServiceData.id(it, "id")
                NativeServiceData.id(it, "customerUserId")
            }
            groupRows to pending
        }) { (groupRows, pending) ->
            groups = groupRows
            render(pending)
        }
    }

    private fun render(pending: List<JSONObject>) {
        card().apply {
            addView(label("门店群分类", 17f))
            addView(label("只能使用已获平台审核、且由本店主拥有的普通群。群分类和待分配情况仅店方可见。", 13f))
            groups.forEach { group ->
                val name = NativeServiceData.text(group, "title")
                // categories maps a stored key to its display label: keys are sent to the server,
                // values are shown, as the spinner in registerGroup shows.
                val category = NativeServiceData.categories[NativeServiceData.text(group, "category")]
                val number = NativeServiceData.text(group, "groupNumber")
                addView(button("$name · $category · $number") { registerGroup(NativeServiceData.id(group, "conversationId")) })
            }
            addView(button("登记已获批群") { approvedGroups() })
        }
        card().apply {
            addView(label("待分配客户 ${pending.size} 人", 17f))
            addView(label("通过前客户看不到任何群内容。可同时选择多个群；暂不分配不会通知客户。", 13f))
            pending.forEach { allocation ->
                val allocationId = NativeServiceData.id(allocation, "id")
                card().apply {
                    addView(label("客户账号 ${NativeServiceData.id(allocation, "customerUserId")}", 16f))
                    addView(button("选择群并通过") { allocate(allocationId) })
                    addView(button("暂不分配（不通知客户）") {
                        confirm("暂不分配", form().apply {
                            addView(label("此操作只处理店方内部待分配记录，不向客户发送拒绝消息。"))
                        }, "确认") {
                            write {
                                val rejected = objectCall("/api/business/store-service/allocations/$allocationId/reject", "POST")
                                // Succeeds only if the server returns the same id, status
                                // "rejected" and customerNotified false, which matches what the
                                // dialog tells the user.
                                require(NativeServiceData.id(rejected, "id") == allocationId && NativeServiceData.text(rejected, "status") == "rejected" && !NativeServiceData.flag(rejected, "customerNotified"))
                                "已处理内部待分配记录，未通知客户"
                            }
                        }
                    })
                }
            }
        }
    }

    private fun approvedGroups(page: Int = 0) {
        read({ ChatGraph.api.groupApplications(false, page) }) { data ->
            val groups = data.applications.filter { it.canEnter }
            card().apply {
                addView(label("选择已获平台审批的群", 17f))
                if (groups.isEmpty()) card().addView(label("暂无本人已获批群，请先申请建群并等待审核"))
                groups.forEach { group ->
                    card().apply {
                        addView(button("${group.title} · ${group.groupNumber}") {
                            // checkNotNull throws if an enterable application comes back without a
                            // conversationId.
                            val cid = checkNotNull(group.conversationId); registerGroup(cid)
                        })
                    }
                }
                // The server's page and hasNext decide which buttons appear; for example, page 0
                // with hasNext true shows only the next-page button, which loads page 1.
                if (data.page > 0) card().apply { addView(button("上一页") { approvedGroups(data.page - 1) }) }
                if (data.hasNext) card().apply { addView(button("下一页") { approvedGroups(data.page + 1) }) }
                card().apply { addView(button("返回客户分群") { reload() }) }
            }
        }
    }

    private fun registerGroup(cid: Long) {
        val select = Spinner(this).apply {
            adapter = ArrayAdapter(this@NativeStoreServiceGroupsActivity, android.R.layout.simple_spinner_dropdown_item, NativeServiceData.categories.values.toList())
            val current = groups.firstOrNull { NativeServiceData.id(it, "conversationId") == cid }?.let { NativeServiceData.text(it, "category") }
            // For a group that is not registered yet, current is null, indexOf gives -1 and
            // coerceAtLeast(0) selects the first category.
            setSelection(NativeServiceData.categories.keys.indexOf(current).coerceAtLeast(0))
        }
        confirm("设置门店群分类", form().apply { addView(select) }, "保存分类") {
            // The spinner lists categories.values in map order, so the same position in keys gives
            // the key to send.
            val category = NativeServiceData.categories.keys.toList()[select.selectedItemPosition]
            write {
                val registered = objectCall("/api/business/store-service/groups?storeId=$storeId", "POST", JSONObject().put("conversationId", cid).put("category", category))
                // The save counts only if the echoed store, conversation and category all match
                // the request.
                require(NativeServiceData.id(registered, "storeId") == storeId && NativeServiceData.id(registered, "conversationId") == cid && NativeServiceData.text(registered, "category") == category)
                "门店群分类已保存"
            }
        }
    }

    private fun allocate(allocationId: Long) {
        if (groups.isEmpty()) { toast("请先登记已获批群与分类"); return }
        // Pairs each conversationId with its checkbox so the selection can be read once the dialog
        // is confirmed.
        val checks = mutableListOf<Pair<Long, android.widget.CheckBox>>()
        confirm("选择客户可以加入的群", form().apply {
            groups.forEach { group ->
                val check = android.widget.CheckBox(this@NativeStoreServiceGroupsActivity).apply { text = "${NativeServiceData.categories[NativeServiceData.text(group, "category")]} · ${NativeServiceData.text(group, "title")}" }
                addView(check)
                checks += NativeServiceData.id(group, "conversationId") to check
            }
        }, "通过并分配") {
            val ids = checks.filter { (_, check) -> check.isChecked }.map { it.first }
            // An empty selection throws here before any request is sent.
            if (ids.isEmpty()) throw IllegalArgumentException("请至少选择一个群")
            write {
                // The selected ids go out as a JSON array, for example {"groupIds":[12,40]} when
                // two boxes are ticked.
                val approved = objectCall("/api/business/store-service/allocations/$allocationId/approve", "POST", JSONObject().put("groupIds", JSONArray(ids)))
                require(NativeServiceData.id(approved, "id") == allocationId && NativeServiceData.text(approved, "status") == "approved")
                "客户已分配到所选群"
            }
        }
    }

    companion object {
        /**
         * Puts storeId under the "store_id" key that onCreate reads back.
         */
        fun intent(context: android.content.Context, storeId: Long) =
            Intent(context, NativeStoreServiceGroupsActivity::class.java).putExtra("store_id", storeId)
    }
}
