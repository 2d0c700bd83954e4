/*
 * The account-opening revenue screen that the overview's 开通收费与收支 opens: the openings the V7
 * grants recorded, filtered on the server by the activity's filter (ApplyRevenueFilter keeps it as a
 * query string) and paged by page, with their fee summary; each opening takes cost entries
 * (SubmitRevenueCost).
 */
package com.elvozo.app.nativeapp.admin

import java.util.UUID

internal fun NativeAdminActivity.renderRevenue() = load({
    api.obj("/api/business/admin/account-openings?page=${page + 1}${if (filter.isBlank()) "" else "&$filter"}")
}) { data ->
    adminSectionTitle("开通收费与收支", "按 V7 开通登记的实收、成本与净收入；成本按开通记录逐笔登记。")
    data.optJSONObject("summary")?.let { card("开通收费摘要", financeFacts(it)) }
    content.addView(command("筛选开通记录") {
        edit("筛选开通记录", listOf(
            AdminField("q", "用户名称／手机号／备注", maxLength = 80),
            date("from", "开通时间起"),
            date("to", "开通时间止"),
        )) { values -> applyRevenueFilter(this, values) }
    })
    for (row in data.rows("items")) {
        card("${row.str("displayName")} · ${row.str("createdAt").take(16)}", facts(
            row, "items" to "开通项目", "actualAmount" to "实收（元）", "costAmount" to "成本（元）", "remark" to "备注",
        )).addView(command("登记成本") {
            // One request id per opened form, so a repeated submit is recorded once.
            val requestId = UUID.randomUUID().toString()
            edit("登记开通成本", listOf(
                money("amount", "成本金额（元）", required = true),
                number("salespersonId", "业务员用户编号（选填）", "", 1, Long.MAX_VALUE),
                AdminField("note", "成本说明", required = true, maxLength = 200),
            )) { values -> submitRevenueCost(requestId, this, row, values) }
        })
    }
    if (page > 0) content.addView(command("上一页") { page -= 1; reload() })
    if ((page + 1) * data.optInt("pageSize", 20) < data.optInt("total")) content.addView(command("下一页") { page += 1; reload() })
}
