/*
 * Turns store-operations HTTP responses into typed models or plain JSON object lists, and adds
 * small helpers for sale labels, truncation notes, rule sorting and choosing staff for duties.
 * Every parser first passes the response JSON to NativeReconciliationData.unwrap with its own
 * error code and message, then reads the returned object through the private helpers. Those
 * helpers turn missing, null or malformed values into zero, null, empty lists or fallback text.
 * Many fields try a camelCase key first and a snake_case key second. The object keeps no mutable
 * state; its maps are fixed lookup tables.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeStoreOperationsData {
  /**
   * A linked map keeps the declared order when iterated. Keys are display labels and values are
   * lottery codes.
   */
  val saleLotteries = linkedMapOf(
    "福彩3D" to "fc3d",
    "排列3" to "pl3",
    "排列5" to "pl5",
    "快乐8" to "kl8",
    "双色球" to "ssq",
    "大乐透" to "dlt",
    "竞彩" to "jc",
  )

  /**
   * Looks up a code in reverse, trimmed and case-insensitive, so " PL3 " gives "排列3". An unknown
   * code comes back trimmed. Blank input gives the default label.
   */
  fun saleLotteryLabel(value: String): String {
    val raw = value.trim()
    return saleLotteries.entries.firstOrNull { it.value.equals(raw, ignoreCase = true) }?.key
      ?: raw.ifBlank { "销售记录" }
  }

  /**
   * The only duty keys parseCustomerAssignments accepts. Each one needs a matching entry in
   * assignmentPermissions, or assignmentCandidates finds nobody for it.
   */
  private val assignmentDuties = setOf("ticketing", "basic_support", "technical")
  /**
   * Names the permission a member must list to be offered for a duty.
   */
  private val assignmentPermissions = mapOf(
    "ticketing" to "ticket.fulfill",
    "basic_support" to "support.basic",
    "technical" to "support.technical",
  )

  fun unwrap(response: NativeHttpResponse, errorCode: String, message: String): JSONObject =
    NativeReconciliationData.unwrap(response.json, errorCode, message)

  /**
   * A missing customers array gives an empty list. Rows that are not objects, or whose id is not
   * positive, are skipped. Phone and wechat are kept only when the matching permission is exactly
   * true; false or null gives an empty string.
   */
  fun parseCustomers(response: NativeHttpResponse): List<NativeStoreCustomer> {
    val rows = unwrap(response, "INVALID_CUSTOMERS_RESPONSE", "客户接口响应格式错误").optJSONArray("customers")
      ?: JSONArray()
    return buildList {
      for (index in 0 until rows.length()) {
        val row = rows.optJSONObject(index) ?: continue
        // number returns 0 for a missing or non-numeric id, so such rows fall to the check below.
        // "12.7" becomes 12.
        val id = number(row.opt("id")).toLong()
        if (id <= 0) continue
        val permissions = NativeCustomerFieldPermissions.parse(row)
        // linkedUserId goes through nullableNumber, so an absent link stays null instead of
        // becoming 0. Consent fields read the camelCase key and fall back to the snake_case one.
        add(
          NativeStoreCustomer(
            id = id,
            name = row.optString("name").ifBlank { "未命名客户" },
            linkedUserId = nullableNumber(row.opt("linkedUserId") ?: row.opt("linked_user_id"))?.toLong(),
            importance = row.optString("importance", "normal"),
            phone = if (permissions.phoneView == true && !row.isNull("phone")) {
              // The isNull check also turns an explicit JSON null into an empty string.
              row.optString("phone")
            } else {
              ""
            },
            wechat = if (permissions.wechatView == true && !row.isNull("wechat")) {
              row.optString("wechat")
            } else {
              ""
            },
            preferences = row.optString("preferences"),
            notes = row.optString("notes"),
            tags = arrayStrings(row.optJSONArray("tags")),
            consentSource = row.optString("consentSource", row.optString("consent_source")),
            consentGiven = row.optBoolean("consentGiven", row.optBoolean("consent_given", false)),
            fieldPermissions = permissions,
          ),
        )
      }
    }
  }

  /**
   * Totals prefer the nested totals object and fall back key by key to top-level fields. For
   * example, totals {amount: 120} with a top-level count of 3 gives amount 120 and count 3.
   * Non-object entries in sales are dropped.
   */
  fun parseSalesSummary(response: NativeHttpResponse): NativeStoreSalesSummary {
    val data = unwrap(response, "INVALID_SALES_SUMMARY", "销售汇总接口响应格式错误")
    val totals = data.optJSONObject("totals")
    val totalAmount = number(totals?.opt("amount") ?: data.opt("totalAmount"))
    val count = number(totals?.opt("sale_count") ?: data.opt("count")).toInt()
    val sales = data.optJSONArray("sales") ?: JSONArray()
    return NativeStoreSalesSummary(
      storeId = number(data.opt("storeId")).toLong(),
      from = data.optString("from"),
      to = data.optString("to"),
      totalAmount = totalAmount,
      count = count,
      customerCount = number(totals?.opt("customer_count") ?: data.opt("customerCount")).toInt(),
      sales = buildList { for (index in 0 until sales.length()) sales.optJSONObject(index)?.let(::add) },
      customerRanking = arrayObjects(data.optJSONArray("customerRanking")),
      salespersonRanking = arrayObjects(data.optJSONArray("salespersonRanking")),
    )
  }

  /**
   * Count maps keep the server's key order. A missing number reads as 0.
   */
  fun parseDashboard(response: NativeHttpResponse): NativeStoreDashboard {
    val data = unwrap(response, "INVALID_STORE_DASHBOARD", "门店工作台接口响应格式错误")
    return NativeStoreDashboard(
      storeId = number(data.opt("storeId")).toLong(),
      statusCounts = intMap(data.optJSONObject("statusCounts")),
      priorityCounts = intMap(data.optJSONObject("priorityCounts")),
      overdue = number(data.opt("overdue")).toInt(),
      completedToday = number(data.opt("completedToday")).toInt(),
      queue = arrayObjects(data.optJSONArray("queue")),
      notice = data.optString("humanConfirmationNotice"),
    )
  }

  fun parseStoreConversations(response: NativeHttpResponse): List<JSONObject> {
    val data = unwrap(response, "INVALID_STORE_CONVERSATIONS", "渠道消息接口响应格式错误")
    return arrayObjects(data.optJSONArray("conversations"))
  }

  /**
   * shown 40 and total 57 gives a note. When total is not above shown, the result is null.
   */
  fun truncationNote(shown: Int, total: Int): String? =
    if (total > shown) "仅显示前 $shown 条，共 $total 条；请用筛选缩小范围" else null

  /**
   * runCatching absorbs any failure from unwrap. A missing, zero or negative total then uses
   * fallback, so a total of 0 also returns fallback.
   */
  fun responseTotal(response: NativeHttpResponse, fallback: Int): Int =
    runCatching {
      unwrap(response, "INVALID_TOTAL", "响应格式错误").optInt("total", 0)
    }.getOrDefault(0).takeIf { it > 0 } ?: fallback

  /**
   * With the default limit, a total of 55 gives the label for selecting 40, and a total of 40
   * gives the select-all label.
   */
  fun ruleSelectAllLabel(total: Int, limit: Int = 40): String =
    if (total > limit) "选择当前显示的 $limit 条" else "全部选择"

  /**
   * Returns a new sorted list. "matches" orders by matchedCount, then lastMatchedAt compared as
   * text, then id. "priority" orders by severity rank, then id. Any other mode orders by id only.
   * All orders are descending.
   */
  fun sortRules(rows: List<JSONObject>, mode: String): List<JSONObject> {
    // An unknown or missing severity ranks 0, below "low".
    val severity = mapOf("urgent" to 4, "high" to 3, "normal" to 2, "low" to 1)
    return when (mode) {
      "matches" -> rows.sortedWith(
        compareByDescending<JSONObject> { it.optInt("matchedCount", 0) }
          .thenByDescending { it.optString("lastMatchedAt") }
          .thenByDescending { it.optLong("id", 0) },
      )
      "priority" -> rows.sortedWith(
        compareByDescending<JSONObject> { severity[it.optString("severity")] ?: 0 }
          .thenByDescending { it.optLong("id", 0) },
      )
      else -> rows.sortedByDescending { it.optLong("id", 0) }
    }
  }

  /**
   * text treats null and blank as missing. So a blank ticketNumber falls back to ticket_number,
   * and then to a label built from the id, for example "工单7".
   */
  fun parseTickets(response: NativeHttpResponse): List<NativeStoreTicket> {
    val rows = unwrap(response, "INVALID_STORE_TICKETS", "工单接口响应格式错误").optJSONArray("tickets")
      ?: JSONArray()
    return buildList {
      for (index in 0 until rows.length()) {
        val row = rows.optJSONObject(index) ?: continue
        val id = number(row.opt("id")).toLong()
        if (id <= 0) continue
        add(
          NativeStoreTicket(
            id = id,
            ticketNumber = text(row, "ticketNumber", text(row, "ticket_number", "工单$id")),
            customerName = text(row, "customerName", text(row, "customer_name", "客户")),
            status = text(row, "status", "pending_acceptance"),
            priority = text(row, "priority", "normal"),
            summary = text(row, "summary", text(row, "content")),
            assigneeName = text(row, "assigneeName", text(row, "assignee_name")),
            canClaim = row.optBoolean("canClaim", false),
            version = row.optInt("version", 0),
            ticketKind = text(row, "ticketKind", text(row, "ticket_kind", "general")),
            deadlineAt = text(row, "deadlineAt", text(row, "deadline_at")),
            channelId = nullableNumber(row.opt("channelId") ?: row.opt("channel_id"))?.toLong(),
          ),
        )
      }
    }
  }

  /**
   * Throws IllegalStateException when ticket is absent. sources, events and proofs are read from
   * inside the ticket object, not the top level.
   */
  fun parseTicketDetail(response: NativeHttpResponse): NativeStoreTicketDetail {
    val data = unwrap(response, "INVALID_TICKET_DETAIL", "工单详情接口响应格式错误")
    val ticket = data.optJSONObject("ticket") ?: throw IllegalStateException("工单详情缺少 ticket 数据")
    return NativeStoreTicketDetail(
      ticket = ticket,
      sources = arrayObjects(ticket.optJSONArray("sources")),
      events = arrayObjects(ticket.optJSONArray("events")),
      proofs = arrayObjects(ticket.optJSONArray("proofs")),
    )
  }

  /**
   * Stricter than the other parsers: one bad row fails the whole list. A missing array or a
   * non-object row throws IllegalStateException, and the message gives the row's 1-based position.
   * An unknown dutyKey or a non-positive staffUserId makes require throw IllegalArgumentException.
   */
  fun parseCustomerAssignments(response: NativeHttpResponse): List<NativeCustomerAssignment> {
    val rows = unwrap(response, "INVALID_CUSTOMER_ASSIGNMENTS", "客户服务分工接口响应格式错误")
      .optJSONArray("assignments")
      ?: throw IllegalStateException("客户服务分工缺少 assignments 数据")
    return buildList {
      for (index in 0 until rows.length()) {
        val row = rows.optJSONObject(index)
          ?: throw IllegalStateException("客户服务分工第 ${index + 1} 项格式错误")
        val duty = text(row, "dutyKey")
        val staffUserId = number(row.opt("staffUserId")).toLong()
        require(duty in assignmentDuties && staffUserId > 0) { "客户服务分工记录无效" }
        add(NativeCustomerAssignment(duty, staffUserId, text(row, "staffName", "员工 #$staffUserId"), text(row, "status", "active"), text(row, "updatedAt")))
      }
    }
  }

  /**
   * An unknown duty returns no one. A member needs a positive userId (or id), active set to true,
   * a status that is absent or "active", and the duty's permission. distinctBy keeps the first row
   * for each id.
   */
  fun assignmentCandidates(members: List<JSONObject>, dutyKey: String): List<JSONObject> {
    val permission = assignmentPermissions[dutyKey] ?: return emptyList()
    return members.filter { member ->
      member.optLong("userId", member.optLong("id", 0)) > 0 &&
        member.optBoolean("active", false) &&
        member.optString("status", "active") == "active" &&
        arrayStrings(member.optJSONArray("permissions")).contains(permission)
    }.distinctBy { it.optLong("userId", it.optLong("id", 0)) }
  }

  /**
   * Tries display_name, then displayName, then a label built from userId or id.
   */
  fun memberName(member: JSONObject): String = text(
    member,
    "display_name",
    text(member, "displayName", "员工 #${member.optLong("userId", member.optLong("id", 0))}"),
  )

  /**
   * A null array gives an empty list. Entries that are not objects are dropped.
   */
  fun arrayObjects(value: JSONArray?): List<JSONObject> = buildList {
    value ?: return@buildList
    for (index in 0 until value.length()) {
      value.optJSONObject(index)?.let(::add)
    }
  }

  /**
   * Entries are trimmed and blanks dropped. Non-string values come back as their text form.
   */
  fun arrayStrings(value: JSONArray?): List<String> = buildList {
    value ?: return@buildList
    for (index in 0 until value.length()) {
      value.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
    }
  }

  /**
   * Non-numeric values become 0. Keys keep the JSON object's iteration order.
   */
  private fun intMap(value: JSONObject?): Map<String, Int> {
    value ?: return emptyMap()
    val result = linkedMapOf<String, Int>()
    val keys = value.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      result[key] = number(value.opt(key)).toInt()
    }
    return result
  }

  /**
   * A missing key, JSON null or blank text gives fallback. Other values come back through
   * toString, so 42 becomes "42". Text that passes is returned untrimmed.
   */
  private fun text(row: JSONObject, key: String, fallback: String = ""): String =
    row.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() } ?: fallback

  /**
   * Numeric strings are parsed, so "3.5" becomes 3.5. Everything else becomes 0.0, so callers
   * cannot tell a missing value from zero.
   */
  private fun number(value: Any?): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: 0.0
    else -> 0.0
  }

  /**
   * Unlike number, absence and JSON null give null. An unparseable string also gives null.
   */
  private fun nullableNumber(value: Any?): Double? = when (value) {
    null, JSONObject.NULL -> null
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    else -> null
  }
}
