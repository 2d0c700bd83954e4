/*
 * Store area of the server replacement (replaces the business server's store endpoints): the
 * account profile the store screens read, stores and their profile, staff grants, customers and their
 * service duties, daily reconciliations with their log, report and export, group buys with
 * participations, membership orders, the account centre and promotion rewards.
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

/** A user's promotion rewards. Only a test verifies the payout identity or adds accruals; nothing here pays a payout out. */
class PromotionAccount {
    /** filled, verified, status, realName, idNumberMasked, alipayMasked */
    var identity: JSONObject = JSONObject().put("filled", false).put("verified", false).put("status", "none")
    /** Commissions: id, sourceType, baseAmountCents, tierKey, commissionCents, status (pending, available, reversed), createdAt. */
    val accruals = ArrayList<JSONObject>()
    /** Withdrawal requests: id, grossCents, taxCents, netCents, status (created until paid), requestedAt … */
    val payouts = ArrayList<JSONObject>()
}

class StoreAreaState {
    val reconciliations = ArrayList<Reconciliation>()
    /** Staff grants by "storeId:userId": memberRole, serviceRole, status, chatEnabled, validFrom, validTo, permissions, allianceBuyEnabled. */
    val grants = HashMap<String, JSONObject>()
    /** A customer's service duties by "storeId:customerId:dutyKey": staffUserId, note, updatedAt. */
    val assignments = LinkedHashMap<String, JSONObject>()
    val promotion = HashMap<Long, PromotionAccount>()
    val customers = LinkedHashMap<Long, StoreCustomer>()
    val profiles = HashMap<Long, JSONObject>()
    val groupBuys = LinkedHashMap<Long, GroupBuy>()
    val orders = LinkedHashMap<String, MembershipOrder>()
    /** Registered sales: storeId, customerId, lottery, amount, createdAt. */
    val sales = ArrayList<JSONObject>()
}

val ServerState.store: StoreAreaState get() = part { StoreAreaState() }

fun ServerState.promotion(userId: Long): PromotionAccount = store.promotion.getOrPut(userId) { PromotionAccount() }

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

    /** A staff member's grant in the store; one not yet set up is an active salesperson with no permissions. */
    fun grantOf(store: Store, userId: Long): JSONObject = state.store.grants.getOrPut("${store.id}:$userId") {
        JSONObject().put("memberRole", "salesperson").put("serviceRole", "sales").put("status", "active").put("chatEnabled", true)
            .put("validFrom", JSONObject.NULL).put("validTo", JSONObject.NULL).put("permissions", JSONArray()).put("allianceBuyEnabled", false)
    }

    /** Whether [user] is active staff of the store (besides its owner). */
    fun staffOf(user: User, store: Store) = user.id in state.pages.staff[store.id].orEmpty() && grantOf(store, user.id).optString("status") == "active"

    /** The store for reading: its owner, an admin or its active staff. */
    fun memberStoreOf(call: Call, id: Long?): Store {
        val store = state.stores[id ?: 0L] ?: fail(404, "STORE_NOT_FOUND", "门店不存在")
        return if (staffOf(call.actor(), store)) store else storeOf(call, id)
    }

    fun storeJson(store: Store, user: User): JSONObject {
        val profile = state.store.profiles.getOrPut(store.id) { JSONObject() }
        return JSONObject().put("id", store.id).put("name", store.name).put("mine", store.ownerId == user.id || staffOf(user, store))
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
        val visible = state.stores.values.filter { user.role == "system_admin" || it.ownerId == user.id || user.id in it.customers || staffOf(user, it) }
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
        val store = memberStoreOf(call, call.longParam("id"))
        val owner = state.users[store.ownerId]
        val enabled = state.store.profiles.getOrPut(store.id) { JSONObject() }.optBoolean("allianceBuyEnabled")
        val staff = state.pages.staff[store.id].orEmpty().map { id ->
            JSONObject().put("id", id).put("displayName", state.users[id]?.displayName ?: "")
                .put("memberRole", grantOf(store, id).optString("memberRole")).put("allianceBuyEnabled", grantOf(store, id).optBoolean("allianceBuyEnabled"))
        }
        call.ok(JSONObject().put("store", JSONObject().put("id", store.id).put("name", store.name)
            .put("allianceBuyEnabled", enabled).put("ownerName", owner?.displayName ?: ""))
            .put("members", call.array(listOf(JSONObject().put("id", store.ownerId)
                .put("displayName", owner?.displayName ?: "").put("memberRole", "owner").put("allianceBuyEnabled", enabled)) + staff))
            .put("canManage", call.actor().id == store.ownerId))
    }

    route("PATCH", "$API/stores/{id}/alliance-buy-access") { call ->
        val store = storeOf(call, call.longParam("id"))
        val body = call.body
        val profile = state.store.profiles.getOrPut(store.id) { JSONObject() }
        if (body.has("storeEnabled")) profile.put("allianceBuyEnabled", body.getBoolean("storeEnabled"))
        body.optString("storeNumber").takeIf { it.isNotBlank() }?.let { profile.put("storeNumber", it) }
        if (body.has("userId")) {
            val id = body.getLong("userId")
            if (id !in state.pages.staff[store.id].orEmpty()) fail(404, "MEMBER_NOT_FOUND", "该成员不在本店")
            grantOf(store, id).put("allianceBuyEnabled", body.optBoolean("memberEnabled"))
        }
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

    /** The store's records from..to (of one category unless it is all or absent), by date. */
    fun window(call: Call, store: Store): List<Reconciliation> {
        val from = call.query("from").orEmpty()
        val to = call.query("to").orEmpty()
        val category = call.query("category")?.takeIf { it != "all" }
        return state.store.reconciliations.filter { it.storeId == store.id && it.businessDate in from..to && (category == null || it.category == category) }
            .sortedBy { it.businessDate }
    }

    fun report(call: Call): MockResponse {
        val store = storeOf(call, call.query("storeId")?.toLongOrNull())
        val rows = window(call, store)
        val totals = JSONObject().put("records", rows.size)
            .put("sales", rows.sumOf { calculation(it).getDouble("sales") })
            .put("profit", rows.sumOf { calculation(it).getDouble("profit") })
            .put("actualNet", rows.sumOf { calculation(it).getDouble("actualNet") })
        return call.ok(JSONObject().put("storeId", store.id).put("from", call.query("from").orEmpty()).put("to", call.query("to").orEmpty())
            .put("totals", totals).put("entries", call.array(rows.map { recordJson(it, call.actor()) }))
            .put("canExport", store.ownerId == call.actor().id))
    }

    route("GET", "$API/reconciliations/report") { call -> report(call) }

    // The shared export: the report as JSON, or its records as CSV rows.
    route("GET", "$API/reconciliations/export-data") { call -> report(call) }

    route("GET", "$API/reconciliations/export") { call ->
        val rows = window(call, storeOf(call, call.query("storeId")?.toLongOrNull()))
        val csv = StringBuilder("businessDate,category,status,version,sales,expenses,profit,actualNet,note\n")
        rows.forEach { record ->
            val sum = calculation(record)
            val note = if (record.note.any { it in ",\"\n\r" }) "\"" + record.note.replace("\"", "\"\"") + "\"" else record.note
            csv.append(listOf(record.businessDate, record.category, record.status, record.version, sum.get("sales"), sum.get("expenses"),
                sum.get("profit"), sum.get("actualNet"), note).joinToString(",")).append('\n')
        }
        call.text(csv.toString(), "text/csv; charset=utf-8")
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

    /** The user's membership grants in force now. */
    fun activeGrants(user: User) = state.now().let { now -> state.membership.grants.filter { it.userId == user.id && now >= it.startsAt && now < it.expiresAt } }

    // The replacement awards no growth points; coins are the platform coin balance.
    route("GET", "$API/account/benefits") { call ->
        val user = call.requireUser()
        call.ok(JSONObject().put("user", state.userJson(user).put("permissions", JSONArray(activeGrants(user).map { it.permissionKey }.distinct())))
            .put("growthPoints", 0).put("coins", state.reco.coins[user.id] ?: 0).put("growthLedger", JSONArray()))
    }

    // Content orders: the learning products the user bought with coins.
    route("GET", "$API/account/orders") { call ->
        val user = call.requireUser()
        val bought = state.reco.purchases.filter { it.endsWith(":${user.id}") }.mapNotNull { state.admin.products[it.substringBefore(':').toLong()] }
        call.ok(JSONObject().put("orders", call.array(bought.map { product ->
            JSONObject().put("id", product.getLong("id")).put("productId", product.getLong("id")).put("title", product.optString("title"))
                .put("productType", product.optString("productType", "article")).put("priceCoins", product.optInt("priceCoins")).put("status", "paid")
        })).put("total", bought.size))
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

    // Each membership grant, by its permission.
    route("GET", "$API/membership/subscriptions") { call ->
        val user = call.requireUser()
        val now = state.now()
        call.ok(JSONObject().put("subscriptions", call.array(state.membership.grants.filter { it.userId == user.id }.map {
            val active = now >= it.startsAt && now < it.expiresAt
            JSONObject().put("productCode", it.permissionKey).put("endAt", isoTime(it.expiresAt)).put("status", if (active) "ACTIVE" else "EXPIRED")
                .put("remainingDays", if (active) (it.expiresAt - now + 86_399_999L) / 86_400_000L else 0L)
        })))
    }

    // Membership orders being or having been refunded (only a test marks an order paid, and so refundable).
    route("GET", "$API/membership/refunds") { call ->
        val user = call.requireUser()
        val refunded = state.store.orders.values.filter { it.userId == user.id && it.status in setOf("REFUNDING", "REFUNDED") }
        call.ok(JSONObject().put("refunds", call.array(refunded.map {
            JSONObject().put("orderNo", it.orderNo).put("status", if (it.status == "REFUNDED") "REFUNDED" else "PENDING")
        })))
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
        // In Alipay's RSA2 scheme, sign is the Base64-encoded SHA256withRSA signature over the
        // other parameters, sorted by key. Here it is 64 random hex characters, which have neither
        // that form nor that value. Alipay's signature check therefore fails for every order
        // string built here.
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
        Triple("customer.manage", "转交客户服务", "客户"),
    )
    val keys = catalog.map { it.first }

    fun isOwner(call: Call, store: Store) = call.actor().let { it.id == store.ownerId || it.role == "system_admin" }

    /** What [userId] may do in the store: the owner everything, active staff what they were granted. */
    fun permissionsOf(store: Store, userId: Long): List<String> = when {
        userId == store.ownerId -> keys
        userId in state.pages.staff[store.id].orEmpty() && grantOf(store, userId).optString("status") == "active" ->
            grantOf(store, userId).getJSONArray("permissions").let { array -> (0 until array.length()).map(array::getString) }
        else -> emptyList()
    }

    fun memberJson(store: Store, userId: Long): JSONObject {
        val grant = if (userId == store.ownerId) JSONObject().put("memberRole", "owner").put("status", "active") else JSONObject(grantOf(store, userId).toString())
        return grant.put("userId", userId).put("displayName", state.users[userId]?.displayName ?: "")
            .put("active", grant.optString("status") == "active").put("permissions", JSONArray(permissionsOf(store, userId)))
    }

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
        val store = memberStoreOf(call, call.longParam("id"))
        call.ok(JSONObject()
            .put("members", call.array(state.pages.staffOf(store).map { memberJson(store, it) }))
            .put("permissionCatalog", call.array(catalog.map { (key, label, group) -> JSONObject().put("key", key).put("label", label).put("group", group) }))
            .put("canManageMembers", isOwner(call, store))
            .put("currentPermissions", JSONArray(if (isOwner(call, store)) keys else permissionsOf(store, call.actor().id))))
    }

    // The owner sets a staff member's role, post, status, validity and permissions (from the catalog).
    route("PATCH", "$API/stores/{id}/members/{userId}") { call ->
        val store = storeOf(call, call.longParam("id"))
        val userId = call.longParam("userId")
        if (userId !in state.pages.staff[store.id].orEmpty()) fail(404, "MEMBER_NOT_FOUND", "该成员不在本店")
        val body = call.body
        if (body.optString("memberRole") !in setOf("salesperson", "manager")) fail(400, "INVALID_ROLE", "成员角色无效")
        if (body.optString("serviceRole") !in setOf("sales", "ticketing", "basic_support", "technical", "reconciliation", "manager")) fail(400, "INVALID_ROLE", "服务岗位无效")
        if (body.optString("status") !in setOf("active", "suspended")) fail(400, "INVALID_STATUS", "成员状态无效")
        val permissions = body.optJSONArray("permissions") ?: JSONArray()
        if ((0 until permissions.length()).any { permissions.optString(it) !in keys }) fail(400, "UNKNOWN_PERMISSION", "权限目录已变化，请刷新后重新授权")
        val grant = grantOf(store, userId)
        listOf("memberRole", "serviceRole", "status", "chatEnabled", "validFrom", "validTo").forEach { grant.put(it, body.opt(it) ?: JSONObject.NULL) }
        grant.put("permissions", permissions)
        call.ok(memberJson(store, userId))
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

    // A customer's service duties: each duty goes to one member holding its permission.
    val duties = mapOf("ticketing" to "ticket.fulfill", "basic_support" to "support.basic", "technical" to "support.technical")

    fun assignmentJson(key: String, row: JSONObject) = JSONObject(row.toString()).put("dutyKey", key.substringAfterLast(':')).put("status", "active")
        .put("staffName", state.users[row.getLong("staffUserId")]?.displayName ?: "")

    fun customerOf(call: Call, store: Store): StoreCustomer =
        state.store.customers[call.longParam("cid")]?.takeIf { it.storeId == store.id } ?: fail(404, "CUSTOMER_NOT_FOUND", "客户不存在")

    route("GET", "$API/stores/{sid}/customers/{cid}/assignments") { call ->
        val store = memberStoreOf(call, call.longParam("sid"))
        val prefix = "${store.id}:${customerOf(call, store).id}:"
        call.ok(JSONObject().put("assignments", call.array(state.store.assignments.filterKeys { it.startsWith(prefix) }.map { (key, row) -> assignmentJson(key, row) })))
    }

    route("PUT", "$API/stores/{sid}/customers/{cid}/assignments/{duty}") { call ->
        val store = memberStoreOf(call, call.longParam("sid"))
        val customer = customerOf(call, store)
        if ("customer.manage" !in permissionsOf(store, call.actor().id)) fail(403, "FORBIDDEN", "当前账号没有转交客户服务权限")
        val permission = duties[call.param("duty")] ?: fail(404, "NOT_FOUND", "服务分工不存在")
        val staffId = call.body.optLong("staffUserId")
        if (staffId !in state.pages.staffOf(store) || permission !in permissionsOf(store, staffId)) fail(400, "INVALID_STAFF", "该成员没有此项服务权限")
        val key = "${store.id}:${customer.id}:${call.param("duty")}"
        state.store.assignments[key] = JSONObject().put("staffUserId", staffId).put("note", call.body.optString("note")).put("updatedAt", isoTime(state.now()))
        call.ok(assignmentJson(key, state.store.assignments.getValue(key)))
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

    val minWithdraw = 1000L
    val maxWithdraw = 500000L
    val dailyPayouts = 1

    /** Cash from the accruals and payouts: what is available has accrued and is not yet asked for. */
    fun cashJson(account: PromotionAccount): JSONObject {
        fun accrued(status: String) = account.accruals.filter { it.optString("status") == status }.sumOf { it.getLong("commissionCents") }
        fun paidOut(vararg statuses: String) = account.payouts.filter { it.optString("status") in statuses }.sumOf { it.getLong("grossCents") }
        val asked = account.payouts.filter { it.optString("status") != "failed" }.sumOf { it.getLong("grossCents") }
        return JSONObject().put("availableCents", (accrued("available") - asked).coerceAtLeast(0)).put("pendingCents", accrued("pending"))
            .put("withdrawingCents", paidOut("created", "transferring", "unknown"))
            .put("totalEarnedCents", account.accruals.filter { it.optString("status") != "reversed" }.sumOf { it.getLong("commissionCents") })
            .put("totalPaidCents", paidOut("success")).put("minWithdrawCents", minWithdraw)
            .put("maxWithdrawCents", maxWithdraw).put("dailyLimit", dailyPayouts)
    }

    route("GET", "$API/promotion/summary") { call ->
        val user = call.requireUser()
        val invited = state.referralLinks.values.filter { it.ownerId == user.id }.sumOf { it.registeredUserIds.size }.toLong()
        val account = state.promotion(user.id)
        call.ok(JSONObject()
            .put("points", JSONObject().put("balance", invited * perInvite).put("perInvite", perInvite).put("invitedCount", invited))
            .put("cash", cashJson(account))
            .put("identity", account.identity)
            .put("rules", JSONObject().put("tiers", JSONArray().put(JSONObject().put("key", "basic").put("minCents", 0)
                .put("maxCents", JSONObject.NULL).put("commissionCents", 0)))
                .put("holdDays", 7).put("taxNote", "提现按劳务报酬代扣个人所得税").put("level", 1)))
    }

    route("GET", "$API/promotion/records") { call ->
        val account = state.promotion(call.requireUser().id)
        call.ok(JSONObject().put("accruals", call.array(account.accruals.reversed())).put("payouts", call.array(account.payouts.reversed())))
    }

    route("GET", "$API/promotion/payouts") { call ->
        val account = state.promotion(call.requireUser().id)
        call.ok(JSONObject().put("items", call.array(account.payouts.reversed())).put("total", account.payouts.size))
    }

    // A withdrawal within the limits, to the verified account; it stays "created" (nothing here transfers money).
    route("POST", "$API/promotion/payouts") { call ->
        val account = state.promotion(call.requireUser().id)
        if (!account.identity.optBoolean("verified")) fail(409, "PAYOUT_ACCOUNT_REQUIRED", "请先完成实名收款账户认证")
        val today = isoTime(state.now()).take(10)
        if (account.payouts.count { it.optString("status") != "failed" && it.optString("requestedAt").startsWith(today) } >= dailyPayouts) {
            fail(409, "PAYOUT_DAILY_LIMIT", "今天已申请过提现，请明天再试")
        }
        val gross = call.body.optLong("amountCents")
        if (gross < minWithdraw || gross > maxWithdraw) fail(400, "INVALID_AMOUNT", "提现金额需在 10.00~5000.00 元之间")
        if (gross > cashJson(account).getLong("availableCents")) fail(409, "INSUFFICIENT_BALANCE", "可提现余额不足")
        // Labour remuneration tax: none up to 800 yuan, 20% of the excess up to 4000, 20% of 80% above.
        val tax = when { gross <= 80000 -> 0L; gross <= 400000 -> (gross - 80000) / 5; else -> gross * 4 / 25 }
        val payout = JSONObject().put("id", state.newId("payout")).put("grossCents", gross).put("taxCents", tax).put("netCents", gross - tax)
            .put("status", "created").put("requestedAt", isoTime(state.now())).put("taxMonth", today.take(7))
            .put("alipayMasked", account.identity.optString("alipayMasked")).put("alipayRealName", account.identity.optString("realName"))
        account.payouts += payout
        call.ok(payout)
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
