/*
 * Store area of the server replacement (replaces the business server's store endpoints): the
 * account profile the store screens read, stores and their profile, customers, daily
 * reconciliations with their log and report, group buys with participations, and membership orders.
 * Everything is computed from the in-memory state. Payment stays unpaid: an order's pay step hands
 * out an Alipay order string, and nothing here ever marks an order paid (a test may, by code).
 */
package com.elvozo.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private const val API = "/api/business"

class Reconciliation(val storeId: Long, val businessDate: String, val category: String, val id: Long) {
    var status = "draft"
    var version = 1
    var payload = JSONObject()
    var note = ""
    val events = ArrayList<JSONObject>()
}

class StoreCustomer(val id: Long, val storeId: Long, var name: String) {
    var linkedUserId: Long? = null
    var importance = "normal"
    var phone = ""
    var wechat = ""
    var preferences = ""
    var notes = ""
    var tags = JSONArray()
    var consentSource = ""
    var consentGiven = false
}

class GroupBuy(val id: Long, val organizerId: Long, val storeId: Long?, val data: JSONObject, val createdAt: Long) {
    /** One order per participation: id, userId, shares, status (pending, confirmed, rejected). */
    val orders = ArrayList<JSONObject>()
    val events = ArrayList<JSONObject>()
    var status = "open"
}

class MembershipOrder(val orderNo: String, val userId: Long, val productCode: String, val months: Int, val amountCents: Long) {
    /** PENDING until paid; CLOSED when cancelled. Only a test may set PAID. */
    var status = "PENDING"
    val createdAt = System.currentTimeMillis()
}

class StoreAreaState {
    val reconciliations = ArrayList<Reconciliation>()
    val customers = LinkedHashMap<Long, StoreCustomer>()
    val profiles = HashMap<Long, JSONObject>()
    val groupBuys = LinkedHashMap<Long, GroupBuy>()
    val orders = LinkedHashMap<String, MembershipOrder>()
    /** Registered sales: storeId, customerId, lottery, amount, createdAt. */
    val sales = ArrayList<JSONObject>()
}

val ServerState.store: StoreAreaState get() = part { StoreAreaState() }

/** Sum of the numbers under [key] of [payload] (an object of amounts or one amount). */
private fun amount(payload: JSONObject, key: String): Double = when (val value = payload.opt(key)) {
    is Number -> value.toDouble()
    is JSONObject -> value.keys().asSequence().sumOf { (value.opt(it) as? Number)?.toDouble() ?: 0.0 }
    else -> 0.0
}

/** What the record's payload works out to: sales less expenses and bonus, and the accounts' sum. */
private fun calculation(record: Reconciliation): JSONObject {
    val sales = amount(record.payload, "sales")
    val expenses = amount(record.payload, "expenses")
    return JSONObject().put("sales", sales).put("expenses", expenses).put("profit", sales - expenses)
        .put("actualNet", amount(record.payload, "accounts"))
}

fun ElvozoServer.installStoreRoutes() {
    fun storeOf(call: Call, id: Long?): Store {
        val store = state.stores[id ?: 0L] ?: fail(404, "STORE_NOT_FOUND", "门店不存在")
        val user = call.actor()
        if (store.ownerId != user.id && user.role != "system_admin") fail(403, "STORE_FORBIDDEN", "当前账号没有此门店的管理权限")
        return store
    }

    fun storeJson(store: Store, user: User): JSONObject {
        val profile = state.store.profiles.getOrPut(store.id) { JSONObject() }
        return JSONObject().put("id", store.id).put("name", store.name).put("mine", store.ownerId == user.id)
            .put("owner_id", store.ownerId).put("owner_name", state.users[store.ownerId]?.displayName ?: "")
            .put("invite_code", store.inviteCode).put("address", profile.optString("address"))
            .put("contact", profile.optString("contact")).put("store_number", profile.optString("storeNumber"))
            .put("shared_balance_enabled", profile.optBoolean("sharedBalanceEnabled"))
    }

    fun recordJson(record: Reconciliation, user: User): JSONObject {
        val owner = state.stores[record.storeId]?.ownerId == user.id
        return JSONObject().put("id", record.id).put("storeId", record.storeId).put("businessDate", record.businessDate)
            .put("category", record.category).put("status", record.status).put("version", record.version)
            .put("payload", record.payload).put("calculation", calculation(record)).put("note", record.note)
            .put("permissions", JSONObject().put("canEdit", owner && record.status == "draft")
                .put("canSubmit", owner && record.status == "draft").put("canReview", owner).put("canUnlock", owner))
            .put("openingLocked", false)
    }

    fun record(store: Store, date: String, category: String): Reconciliation =
        state.store.reconciliations.firstOrNull { it.storeId == store.id && it.businessDate == date && it.category == category }
            ?: Reconciliation(store.id, date, category, state.newId("reconciliation")).also { state.store.reconciliations += it }

    route("GET", "$API/stores") { call ->
        val user = call.actor()
        val visible = state.stores.values.filter { user.role == "system_admin" || it.ownerId == user.id || user.id in it.customers }
        call.ok(JSONObject().put("stores", call.array(visible.map { storeJson(it, user) })))
    }

    route("PATCH", "$API/stores/{id}") { call ->
        val store = storeOf(call, call.longParam("id"))
        val body = call.body
        if (body.length() == 0) fail(400, "EMPTY_PATCH", "门店资料没有变化")
        body.optString("name").trim().takeIf { it.isNotEmpty() }?.let {
            if (it.length !in 2..80) fail(400, "INVALID_NAME", "店名需为 2~80 个字符")
            store.name = it
        }
        val profile = state.store.profiles.getOrPut(store.id) { JSONObject() }
        listOf("address", "contact", "storeNumber", "sharedBalanceEnabled").forEach { key ->
            if (body.has(key)) profile.put(key, body.get(key))
        }
        call.ok(storeJson(store, call.actor()))
    }

    route("GET", "$API/stores/{id}/alliance-buy-access") { call ->
        val store = storeOf(call, call.longParam("id"))
        val owner = state.users[store.ownerId]
        val enabled = state.store.profiles.getOrPut(store.id) { JSONObject() }.optBoolean("allianceBuyEnabled")
        call.ok(JSONObject().put("store", JSONObject().put("id", store.id).put("name", store.name)
            .put("allianceBuyEnabled", enabled).put("ownerName", owner?.displayName ?: ""))
            .put("members", JSONArray().put(JSONObject().put("id", store.ownerId)
                .put("displayName", owner?.displayName ?: "").put("memberRole", "owner").put("allianceBuyEnabled", enabled)))
            .put("canManage", call.actor().id == store.ownerId))
    }

    route("PATCH", "$API/stores/{id}/alliance-buy-access") { call ->
        val store = storeOf(call, call.longParam("id"))
        val body = call.body
        val profile = state.store.profiles.getOrPut(store.id) { JSONObject() }
        if (body.has("storeEnabled")) profile.put("allianceBuyEnabled", body.getBoolean("storeEnabled"))
        body.optString("storeNumber").takeIf { it.isNotBlank() }?.let { profile.put("storeNumber", it) }
        if (body.has("userId")) fail(404, "MEMBER_NOT_FOUND", "门店暂无其他成员")
        call.ok(JSONObject().put("id", store.id).put("allianceBuyEnabled", profile.optBoolean("allianceBuyEnabled")))
    }

    route("GET", "$API/merchant-verification") { call ->
        val application = state.admin.merchantApplications[call.requireUser().id]
        call.ok(JSONObject().put("application", application?.let {
            JSONObject(it.fields.toString()).put("status", it.status).put("reviewNote", it.reviewNote)
        } ?: JSONObject.NULL))
    }

    route("POST", "$API/merchant-verification") { call ->
        val user = call.requireUser()
        val current = state.admin.merchantApplications[user.id]
        if (current != null && current.status != "rejected") fail(409, "APPLICATION_EXISTS", "认证申请已提交")
        val body = call.body
        if (body.optString("storeName").trim().length !in 2..80) fail(400, "INVALID_NAME", "店名需为 2~80 个字符")
        val application = state.submitMerchantVerification(user.id, body, emptyMap())
        call.ok(JSONObject().put("status", application.status))
    }

    // ---- reconciliation ----

    route("GET", "$API/reconciliations") { call ->
        val store = storeOf(call, call.query("storeId")?.toLongOrNull())
        val date = call.query("date") ?: fail(400, "BAD_REQUEST", "缺少日期")
        call.ok(recordJson(record(store, date, call.query("category") ?: "fucai"), call.actor()))
    }

    route("PUT", "$API/reconciliations") { call ->
        val body = call.body
        val store = storeOf(call, body.optLong("storeId"))
        val current = record(store, body.optString("businessDate"), body.optString("category", "fucai"))
        if (current.status != "draft") fail(409, "RECONCILIATION_LOCKED", "对账已提交，不能修改")
        if (body.optInt("version", current.version) != current.version) fail(409, "VERSION_CONFLICT", "对账已被他人修改，请刷新")
        current.payload = body.optJSONObject("payload") ?: JSONObject()
        current.note = body.optString("note")
        current.version += 1
        current.events += JSONObject().put("action", "save").put("fromStatus", "draft").put("toStatus", "draft")
            .put("version", current.version).put("createdAt", isoTime(state.now()))
        call.ok(recordJson(current, call.actor()))
    }

    route("GET", "$API/reconciliations/events") { call ->
        val store = storeOf(call, call.query("storeId")?.toLongOrNull())
        val current = state.store.reconciliations.firstOrNull {
            it.storeId == store.id && it.businessDate == call.query("date") && it.category == call.query("category")
        }
        call.ok(JSONObject().put("events", call.array(current?.events.orEmpty())))
    }

    route("GET", "$API/reconciliations/report") { call ->
        val store = storeOf(call, call.query("storeId")?.toLongOrNull())
        val from = call.query("from").orEmpty()
        val to = call.query("to").orEmpty()
        val rows = state.store.reconciliations.filter { it.storeId == store.id && it.businessDate in from..to }
            .sortedBy { it.businessDate }
        val totals = JSONObject().put("records", rows.size)
            .put("sales", rows.sumOf { calculation(it).getDouble("sales") })
            .put("profit", rows.sumOf { calculation(it).getDouble("profit") })
            .put("actualNet", rows.sumOf { calculation(it).getDouble("actualNet") })
        call.ok(JSONObject().put("storeId", store.id).put("from", from).put("to", to).put("totals", totals)
            .put("entries", call.array(rows.map { recordJson(it, call.actor()) }))
            .put("canExport", store.ownerId == call.actor().id))
    }

    // ---- account and membership ----

    val plans = listOf(
        JSONObject().put("code", "V7_SINGLE").put("name", "单彩种会员").put("description", "一个彩种的全部工具")
            .put("lotterySlots", 1).put("prices", JSONObject().put("1", 3000).put("12", 30000)),
        JSONObject().put("code", "V7_ALL").put("name", "全彩种会员").put("description", "全部彩种的全部工具")
            .put("lotterySlots", -1).put("prices", JSONObject().put("1", 6800).put("12", 68000)),
    )

    fun orderJson(order: MembershipOrder) = JSONObject().put("orderNo", order.orderNo).put("productCode", order.productCode)
        .put("months", order.months).put("payAmountCents", order.amountCents).put("status", order.status)
        .put("paidAt", "").put("createdAt", isoTime(order.createdAt))

    fun orderOf(call: Call): MembershipOrder {
        val order = state.store.orders[call.param("no")] ?: fail(404, "ORDER_NOT_FOUND", "订单不存在")
        if (order.userId != call.requireUser().id) fail(404, "ORDER_NOT_FOUND", "订单不存在")
        return order
    }

    route("GET", "$API/account/benefits") { call ->
        val user = call.requireUser()
        call.ok(JSONObject().put("user", state.userJson(user).put("permissions", JSONArray()))
            .put("growthPoints", 0).put("coins", 0).put("growthLedger", JSONArray()))
    }

    route("GET", "$API/account/orders") { call ->
        call.requireUser()
        call.ok(JSONObject().put("orders", JSONArray()).put("total", 0))
    }

    route("POST", "$API/account/export") { call ->
        val user = call.requireUser()
        call.ok(JSONObject().put("account", state.userJson(user)).put("growthPointLedger", JSONArray()).put("coinLedger", JSONArray())
            .put("membershipOrders", call.array(state.store.orders.values.filter { it.userId == user.id }.map(::orderJson))))
    }

    route("GET", "$API/membership/products") { call ->
        call.requireUser()
        call.ok(JSONObject().put("products", call.array(plans)))
    }

    route("GET", "$API/platform/catalog") { call ->
        call.requireUser()
        // The plans' prices by term in days (a month counts 30 days, a year 365).
        val rows = plans.map { plan ->
            val prices = plan.getJSONObject("prices")
            val durations = JSONObject()
            prices.keys().forEach { months ->
                val days = if (months == "12") 365 else months.toInt() * 30
                durations.put(days.toString(), JSONObject().put("amountCents", prices.getLong(months)))
            }
            JSONObject().put("featureKey", plan.getString("code")).put("name", plan.getString("name")).put("enabled", true)
                .put("durationPrices", durations)
        }
        call.ok(JSONObject().put("membershipPricing", JSONObject().put("version", 7)).put("pricing", call.array(rows))
            .put("approvalRequiredPermissions", JSONArray()))
    }

    route("GET", "$API/membership/subscriptions") { call ->
        call.requireUser()
        call.ok(JSONObject().put("subscriptions", JSONArray()))
    }

    route("GET", "$API/membership/refunds") { call ->
        call.requireUser()
        call.ok(JSONObject().put("items", JSONArray()))
    }

    route("GET", "$API/membership/orders") { call ->
        val user = call.requireUser()
        call.ok(JSONObject().put("items", call.array(state.store.orders.values.filter { it.userId == user.id }.reversed().map(::orderJson))))
    }

    route("POST", "$API/membership/orders") { call ->
        val user = call.requireUser()
        val body = call.body
        val plan = plans.firstOrNull { it.getString("code") == body.optString("productCode") } ?: fail(400, "UNKNOWN_PRODUCT", "会员套餐不存在")
        val months = body.optInt("months")
        val cents = plan.getJSONObject("prices").optLong(months.toString(), 0L)
        if (cents <= 0L) fail(400, "UNKNOWN_TERM", "该套餐不提供此时长")
        val order = MembershipOrder("M" + state.now() + state.newId("membership-order"), user.id, plan.getString("code"), months, cents)
        state.store.orders[order.orderNo] = order
        call.ok(orderJson(order))
    }

    route("GET", "$API/membership/orders/{no}") { call -> call.ok(orderJson(orderOf(call))) }

    route("POST", "$API/membership/orders/{no}/pay") { call ->
        val order = orderOf(call)
        if (order.status != "PENDING") fail(409, "ORDER_NOT_PAYABLE", "订单当前不可支付")
        // An Alipay app-pay order string in the real layout; nothing here can sign it for Alipay, so
        // it never comes back paid.
        val content = JSONObject().put("out_trade_no", order.orderNo).put("total_amount", "%.2f".format(order.amountCents / 100.0))
            .put("subject", order.productCode).put("product_code", "QUICK_MSECURITY_PAY")
        val params = linkedMapOf("app_id" to "2021000000000000", "biz_content" to content.toString(), "charset" to "utf-8",
            "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to isoTime(state.now()), "version" to "1.0")
        params["sign"] = state.randomHex(64)
        val orderString = params.entries.joinToString("&") { (key, value) -> key + "=" + java.net.URLEncoder.encode(value, "UTF-8") }
        call.ok(JSONObject().put("mode", "ALIPAY_APP").put("orderNo", order.orderNo).put("orderString", orderString))
    }

    route("POST", "$API/membership/orders/{no}/cancel") { call ->
        val order = orderOf(call)
        if (order.status == "PENDING") order.status = "CLOSED"
        call.ok(orderJson(order))
    }

    // ---- store members and customers ----

    val catalog = listOf(
        Triple("customer.add", "新增客户", "客户"), Triple("customer.edit", "修改客户", "客户"),
        Triple("contact.phone.write", "登记电话", "联系方式"), Triple("contact.wechat.write", "登记微信", "联系方式"),
        Triple("ticket.fulfill", "出票", "工单"), Triple("support.basic", "基础客服", "客服"), Triple("support.technical", "技术支持", "客服"),
    )

    fun isOwner(call: Call, store: Store) = call.actor().let { it.id == store.ownerId || it.role == "system_admin" }

    /** The store's customers: each bound account gets its record on first read. */
    fun customersOf(store: Store): List<StoreCustomer> {
        store.customers.forEach { userId ->
            if (state.store.customers.values.none { it.storeId == store.id && it.linkedUserId == userId }) {
                val customer = StoreCustomer(state.newId("customer"), store.id, state.users[userId]?.displayName ?: "客户 #$userId")
                customer.linkedUserId = userId
                state.store.customers[customer.id] = customer
            }
        }
        return state.store.customers.values.filter { it.storeId == store.id }
    }

    fun customerJson(customer: StoreCustomer, owner: Boolean) = JSONObject().put("id", customer.id).put("name", customer.name)
        .put("linkedUserId", customer.linkedUserId ?: JSONObject.NULL).put("importance", customer.importance)
        .put("phone", customer.phone).put("wechat", customer.wechat).put("preferences", customer.preferences)
        .put("notes", customer.notes).put("tags", customer.tags).put("consentSource", customer.consentSource)
        .put("consentGiven", customer.consentGiven)
        .put("fieldPermissions", JSONObject().put("edit", owner).put("phoneView", owner).put("phoneWrite", owner)
            .put("wechatView", owner).put("wechatWrite", owner).put("export", owner))

    fun applyCustomer(customer: StoreCustomer, body: JSONObject) {
        body.optString("name").trim().takeIf { it.isNotEmpty() }?.let { customer.name = it }
        if (body.has("importance")) customer.importance = body.getString("importance")
        if (body.has("phone")) customer.phone = body.getString("phone")
        if (body.has("wechat")) customer.wechat = body.getString("wechat")
        if (body.has("preferences")) customer.preferences = body.getString("preferences")
        if (body.has("notes")) customer.notes = body.getString("notes")
        body.optJSONArray("tags")?.let { customer.tags = it }
        if (body.has("consentSource")) customer.consentSource = body.getString("consentSource")
        if (body.has("consentGiven")) customer.consentGiven = body.getBoolean("consentGiven")
    }

    route("GET", "$API/stores/{id}/members") { call ->
        val store = storeOf(call, call.longParam("id"))
        val owner = state.users[store.ownerId]
        val keys = JSONArray(catalog.map { it.first })
        call.ok(JSONObject()
            .put("members", JSONArray().put(JSONObject().put("userId", store.ownerId).put("displayName", owner?.displayName ?: "")
                .put("memberRole", "owner").put("permissions", keys)))
            .put("permissionCatalog", call.array(catalog.map { (key, label, group) -> JSONObject().put("key", key).put("label", label).put("group", group) }))
            .put("canManageMembers", isOwner(call, store))
            .put("currentPermissions", if (isOwner(call, store)) keys else JSONArray()))
    }

    route("DELETE", "$API/stores/{id}") { call ->
        val store = storeOf(call, call.longParam("id"))
        if (store.ownerId != call.actor().id && call.actor().role != "system_admin") fail(403, "STORE_FORBIDDEN", "只有店主可以删除门店")
        state.stores.remove(store.id)
        call.ok(JSONObject().put("id", store.id).put("deleted", true))
    }

    route("GET", "$API/customers") { call ->
        val store = storeOf(call, call.query("storeId")?.toLongOrNull())
        val owner = isOwner(call, store)
        call.ok(JSONObject().put("customers", call.array(customersOf(store).map { customerJson(it, owner) })))
    }

    route("POST", "$API/customers") { call ->
        val body = call.body
        val store = storeOf(call, body.optLong("storeId"))
        if (body.optString("name").trim().isEmpty()) fail(400, "INVALID_NAME", "请填写客户名称")
        val customer = StoreCustomer(state.newId("customer"), store.id, body.getString("name").trim())
        applyCustomer(customer, body)
        state.store.customers[customer.id] = customer
        call.ok(customerJson(customer, true))
    }

    route("PATCH", "$API/customers/{id}") { call ->
        val customer = state.store.customers[call.longParam("id")] ?: fail(404, "CUSTOMER_NOT_FOUND", "客户不存在")
        storeOf(call, customer.storeId)
        applyCustomer(customer, call.body)
        call.ok(customerJson(customer, true))
    }

    // ---- group buys ----

    fun groupBuyJson(buy: GroupBuy, viewer: User): JSONObject {
        val total = buy.data.getDouble("totalShares")
        val unit = buy.data.getDouble("totalAmount") / total
        val held = buy.data.optDouble("organizerShares", 0.0)
        val taken = buy.orders.filter { it.getString("status") != "rejected" }.sumOf { it.getDouble("shares") }
        val sold = buy.orders.filter { it.getString("status") == "confirmed" }.sumOf { it.getDouble("shares") }
        val remaining = total - held - taken
        val open = buy.status == "open" && buy.data.optString("applicationCutoffAt") > isoTime(state.now())
        val organizer = state.users[buy.organizerId]
        return JSONObject(buy.data.toString()).put("id", buy.id).put("organizerId", buy.organizerId)
            .put("storeId", buy.storeId ?: 0L).put("storeName", buy.storeId?.let { state.stores[it]?.name } ?: "")
            .put("organizerName", organizer?.displayName ?: "").put("status", if (open) "open" else "closed")
            .put("unitAmount", unit).put("organizerShares", held).put("soldShares", sold).put("remainingShares", remaining)
            .put("shareStep", 1).put("participantCount", buy.orders.map { it.getLong("userId") }.distinct().size)
            .put("canParticipate", open && remaining >= 1 && viewer.id != buy.organizerId)
            .put("canManage", viewer.id == buy.organizerId)
    }

    fun orderRow(buy: GroupBuy, order: JSONObject, viewer: User): JSONObject {
        val manage = viewer.id == buy.organizerId && order.getString("status") == "pending"
        return JSONObject(order.toString()).put("displayName", state.users[order.getLong("userId")]?.displayName ?: "客户")
            .put("amount", order.getDouble("shares") * buy.data.getDouble("totalAmount") / buy.data.getDouble("totalShares"))
            .put("canConfirm", manage).put("canReject", manage)
    }

    fun detailJson(call: Call, buy: GroupBuy): MockResponse {
        val viewer = call.actor()
        val visible = if (viewer.id == buy.organizerId) buy.orders else buy.orders.filter { it.getLong("userId") == viewer.id }
        return call.ok(JSONObject().put("groupBuy", groupBuyJson(buy, viewer))
            .put("participants", call.array(buy.orders.filter { it.getString("status") == "confirmed" }.map { orderRow(buy, it, viewer) }))
            .put("orders", call.array(visible.map { orderRow(buy, it, viewer) }))
            .put("events", call.array(buy.events)))
    }

    fun groupBuyOf(call: Call): GroupBuy = state.store.groupBuys[call.longParam("id")] ?: fail(404, "GROUP_BUY_NOT_FOUND", "合买不存在")

    route("GET", "$API/group-buys") { call ->
        val viewer = call.actor()
        val scopeKey = call.query("scope") ?: "hall"
        val storeId = call.query("storeId")?.toLongOrNull()
        val rows = state.store.groupBuys.values.filter { buy ->
            when (scopeKey) {
                "mine" -> buy.organizerId == viewer.id || buy.orders.any { it.getLong("userId") == viewer.id }
                "store" -> buy.storeId == storeId
                else -> true
            }
        }.reversed()
        val organizer = state.stores.values.any { it.ownerId == viewer.id } || viewer.role == "system_admin"
        call.ok(JSONObject().put("groupBuys", call.array(rows.map { groupBuyJson(it, viewer) })).put("total", rows.size)
            .put("scope", scopeKey).put("canCreate", organizer).put("merchantStatus", if (organizer) "verified" else "none"))
    }

    route("POST", "$API/group-buys") { call ->
        val viewer = call.actor()
        val store = state.stores.values.firstOrNull { it.ownerId == viewer.id }
        if (store == null && viewer.role != "system_admin") fail(403, "GROUP_BUY_FORBIDDEN", "只有认证店主可以发起合买")
        val body = call.body
        val title = body.optString("title").trim()
        val total = body.optDouble("totalAmount", 0.0)
        val shares = body.optDouble("totalShares", 0.0)
        val held = body.optDouble("organizerShares", 0.0)
        if (title.isEmpty()) fail(400, "INVALID_TITLE", "请填写合买标题")
        if (!(total > 0) || !(shares >= 1) || shares != Math.floor(shares)) fail(400, "INVALID_SHARES", "金额或份数无效")
        if (held < 0 || held > shares) fail(400, "INVALID_SHARES", "认购份数不能超过总份数")
        val cutoff = body.optString("applicationCutoffAt")
        if (cutoff.isBlank() || cutoff <= isoTime(state.now())) fail(400, "INVALID_CUTOFF", "截止时间必须晚于现在")
        val data = JSONObject().put("title", title).put("lottery", body.optString("lottery")).put("issue", body.optString("issue"))
            .put("totalAmount", total).put("totalShares", shares).put("organizerShares", held)
            .put("applicationCutoffAt", cutoff).put("drawAt", body.optString("drawAt")).put("description", body.optString("description"))
        val buy = GroupBuy(state.newId("group-buy"), viewer.id, store?.id, data, state.now())
        buy.events += JSONObject().put("eventType", "发起合买").put("createdAt", isoTime(state.now())).put("actorName", viewer.displayName)
        state.store.groupBuys[buy.id] = buy
        detailJson(call, buy)
    }

    route("GET", "$API/group-buys/{id}") { call -> detailJson(call, groupBuyOf(call)) }

    route("POST", "$API/group-buys/{id}/participations") { call ->
        val viewer = call.actor()
        val buy = groupBuyOf(call)
        val item = groupBuyJson(buy, viewer)
        if (!item.getBoolean("canParticipate")) fail(409, "GROUP_BUY_CLOSED", "该合买当前不可参与")
        val shares = call.body.optDouble("shares", 0.0)
        if (!(shares >= 1) || shares != Math.floor(shares) || shares > item.getDouble("remainingShares")) fail(400, "INVALID_SHARES", "认购份数无效")
        buy.orders += JSONObject().put("id", state.newId("group-buy-order")).put("userId", viewer.id).put("shares", shares)
            .put("status", "pending").put("paymentStatus", "unpaid").put("createdAt", isoTime(state.now()))
        buy.events += JSONObject().put("eventType", "参与申请").put("createdAt", isoTime(state.now())).put("actorName", viewer.displayName)
        detailJson(call, buy)
    }

    route("POST", "$API/group-buys/{id}/orders/{oid}/{action}") { call ->
        val buy = groupBuyOf(call)
        if (call.actor().id != buy.organizerId) fail(403, "GROUP_BUY_FORBIDDEN", "只有发起人可以处理订单")
        val order = buy.orders.firstOrNull { it.getLong("id") == call.longParam("oid") } ?: fail(404, "ORDER_NOT_FOUND", "订单不存在")
        if (order.getString("status") != "pending") fail(409, "ORDER_HANDLED", "订单已处理")
        order.put("status", when (call.param("action")) { "confirm" -> "confirmed"; "reject" -> "rejected"; else -> fail(400, "BAD_ACTION", "未知操作") })
        detailJson(call, buy)
    }

    route("PATCH", "$API/group-buys/{id}/funding-target") { call ->
        val buy = groupBuyOf(call)
        if (call.actor().id != buy.organizerId) fail(403, "GROUP_BUY_FORBIDDEN", "只有发起人可以修改计划金额")
        buy.data.put("fundingTargetAmount", call.body.opt("fundingTargetAmount") ?: JSONObject.NULL)
        detailJson(call, buy)
    }

    // ---- promotion rewards ----

    val perInvite = 10L

    fun platformLink(user: User): ReferralLink =
        state.referralLinks.values.firstOrNull { it.ownerId == user.id && it.storeId == null && it.active }
            ?: state.createReferralLink(user.id)

    route("GET", "$API/promotion/summary") { call ->
        val user = call.requireUser()
        val invited = state.referralLinks.values.filter { it.ownerId == user.id }.sumOf { it.registeredUserIds.size }.toLong()
        call.ok(JSONObject()
            .put("points", JSONObject().put("balance", invited * perInvite).put("perInvite", perInvite).put("invitedCount", invited))
            .put("cash", JSONObject().put("availableCents", 0).put("pendingCents", 0).put("withdrawingCents", 0)
                .put("totalEarnedCents", 0).put("totalPaidCents", 0).put("minWithdrawCents", 1000)
                .put("maxWithdrawCents", 500000).put("dailyLimit", 1))
            .put("identity", JSONObject().put("filled", false).put("verified", false).put("status", "none"))
            .put("rules", JSONObject().put("tiers", JSONArray().put(JSONObject().put("key", "basic").put("minCents", 0)
                .put("maxCents", JSONObject.NULL).put("commissionCents", 0)))
                .put("holdDays", 7).put("taxNote", "提现按劳务报酬代扣个人所得税").put("level", 1)))
    }

    route("GET", "$API/promotion/records") { call ->
        call.requireUser()
        call.ok(JSONObject().put("accruals", JSONArray()).put("payouts", JSONArray()))
    }

    route("GET", "$API/promotion/payouts") { call ->
        call.requireUser()
        call.ok(JSONObject().put("items", JSONArray()).put("total", 0))
    }

    route("POST", "$API/promotion/payouts") { call ->
        call.requireUser()
        fail(409, "PAYOUT_ACCOUNT_REQUIRED", "请先完成实名收款账户认证")
    }

    route("GET", "$API/promotion/invitation") { call ->
        val link = platformLink(call.requireUser())
        call.ok(JSONObject().put("code", link.token).put("link", "$origin/business.html?referralToken=${link.token}"))
    }

    // ---- sales ----

    route("GET", "$API/store-operations/sales-summary") { call ->
        val store = storeOf(call, call.query("storeId")?.toLongOrNull())
        val lottery = call.query("lottery")?.takeIf { it != "all" }
        val customerId = call.query("customerId")?.toLongOrNull()
        val rows = state.store.sales.filter { sale ->
            sale.getLong("storeId") == store.id && (lottery == null || sale.optString("lottery") == lottery) &&
                (customerId == null || sale.optLong("customerId") == customerId)
        }
        val to = isoTime(state.now()).take(10)
        call.ok(JSONObject().put("storeId", store.id).put("from", rows.minOfOrNull { it.optString("createdAt").take(10) } ?: to).put("to", to)
            .put("totals", JSONObject().put("amount", rows.sumOf { it.optDouble("amount", 0.0) }).put("sale_count", rows.size)
                .put("customer_count", rows.map { it.optLong("customerId") }.distinct().size))
            .put("sales", call.array(rows)))
    }
}
