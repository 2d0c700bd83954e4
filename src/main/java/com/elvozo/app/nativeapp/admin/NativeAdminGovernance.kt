/*
 * The console's governance screens: moderation (its settings and the pending review queue),
 * violations, user feedback, data requests, permission applications, social settings and feature
 * pricing. Each lists what its write step acts on (UpdateModerationSettings, ReviewModerationCase,
 * SubmitViolation, PatchViolation, UpdateFeedback, UpdateDataRequest, UpdatePermissionApplication,
 * UpdateSocialSettings, NativeAdminPricing) and opens that step in a form.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

/**
 * Each pair is the status value sent to the server and its label, spread into review() as the
 * feedback status options.
 */
private val feedbackStates = arrayOf("pending" to "待处理", "processing" to "处理中", "resolved" to "已解决", "rejected" to "已驳回")
/**
 * This has the same shape as feedbackStates, but a finished data request is "completed" rather
 * than "resolved", so the two arrays are not interchangeable.
 */
private val requestStates = arrayOf("pending" to "待处理", "processing" to "处理中", "completed" to "已完成", "rejected" to "已驳回")

/** One card per item, titled "name · time", with the command [action] that opens [form] for it. */
private fun NativeAdminActivity.queue(items: List<JSONObject>, facts: (JSONObject) -> String, action: String, form: (JSONObject) -> Unit) {
    // An empty list still gets a panel that points to refresh, rather than a blank section; the
    // loop below then adds nothing.
    if (items.isEmpty()) content.addView(emptyPanel("暂无记录", "点右上角“刷新”重新读取。"))
    // take(16) keeps the first 16 characters of createdAt, which is minute precision for a
    // timestamp written date first. Each card's command captures its own item, so the form acts on
    // the row it was built for.
    for (item in items) card("${item.str("displayName")} · ${item.str("createdAt").take(16)}", facts(item)).addView(command(action) { form(item) })
}

/** A status choice and a required note, the body every queue's review sends. */
private fun review(item: JSONObject, vararg states: Pair<String, String>) = listOf(
    choice("status", "处理状态", item.str("status"), *states),
    AdminField("reviewNote", "处理说明", item.str("reviewNote"), AdminKind.LONG_TEXT, required = true, maxLength = 2000),
)

/**
 * Both requests run inside the load block, and their results arrive as one pair that the render
 * lambda destructures into settings and cases.
 */
internal fun NativeAdminActivity.renderModeration() = load({
    // Only pending cases are fetched, at most 50, while the count shown below comes from
    // pendingCount in the response, so it can be larger than the number of cards.
    api.obj("/api/business/moderation/settings") to api.obj("/api/business/moderation/cases?status=pending&limit=50")
}) { (settings, cases) ->
    adminSectionTitle("内容审核", "审核规则对之后提交的推荐生效；待审队列按提交先后倒序。")
    // The form's starting flags are read from the settings captured at load time, so they show the
    // values as of the last reload.
    card("审核规则", facts(settings, "reviewFirstPublication" to "首次发布先人工审核", "reviewEdits" to "修改后重新审核")).addView(command("修改审核规则") {
        edit("审核规则", listOf(
            flag("reviewFirstPublication", "首次发布先人工审核", settings.optBoolean("reviewFirstPublication")),
            flag("reviewEdits", "修改后重新审核", settings.optBoolean("reviewEdits")),
        )) { body -> updateModerationSettings(this, body) }
    })
    content.addView(caption("待审核 ${cases.optInt("pendingCount")} 条", 13))
    for (case in cases.rows("cases")) {
        // Any contentType other than "recommendation" is labelled as a publisher qualification
        // application, unknown types included.
        val title = if (case.str("contentType") == "recommendation") "推荐内容" else "发布者资格申请"
        // When contentData is present, a line with its title and issue is appended to the facts;
        // when it is absent, orEmpty() adds nothing.
        val recommendation = case.optJSONObject("contentData")?.let { "\n推荐：${it.str("title")}（${it.str("issue")}期）" }.orEmpty()
        card("$title · ${case.str("authorName")}", facts(case, "reason" to "送审原因", "createdAt" to "提交时间", "contentPreview" to "申请内容") + recommendation)
            .addView(command("审核") {
                // The decision starts at "approved" rather than the case's own value, and the note
                // is optional here, whereas every review() form requires one.
                edit("审核 · ${case.str("authorName")}", listOf(
                    choice("decision", "审核决定", "approved", "approved" to "通过", "changes_requested" to "需修改", "rejected" to "驳回"),
                    AdminField("reviewNote", "审核意见（不通过时必填）", kind = AdminKind.LONG_TEXT, maxLength = 1000),
                )) { body -> reviewModerationCase(this, case, body) }
            })
    }
}

internal fun NativeAdminActivity.renderViolations() = load({ api.rows("/api/business/admin/violations", "items") }) { items ->
    adminSectionTitle("违规处理", "登记公开内容的违规，核实后确认或撤销；确认的违规计入运营总览。")
    // The registration command sits above the queue. maxLength 19 fits the digits of any positive
    // Long user id, and severity accepts a single character.
    content.addView(command("登记违规") {
        edit("登记违规", listOf(
            AdminField("userId", "用户编号", required = true, maxLength = 19),
            AdminField("severity", "严重程度（1～5）", "1", required = true, maxLength = 1),
            AdminField("reason", "违规说明", kind = AdminKind.LONG_TEXT, required = true, maxLength = 500),
        )) { body -> submitViolation(this, body) }
    })
    // The form opened from a card sends the chosen status and the note to patchViolation together
    // with that card's item.
    queue(items, { facts(it, "userId" to "用户编号", "severity" to "严重程度", "reason" to "违规说明", "status" to "状态", "reviewNote" to "处理说明") }, "处理违规") { item ->
        edit("处理违规", review(item, "pending" to "待核实", "confirmed" to "确认违规", "revoked" to "撤销")) { body -> patchViolation(this, item, body) }
    }
}

internal fun NativeAdminActivity.renderFeedback() = load({ api.rows("/api/business/admin/feedback", "items") }) { items ->
    adminSectionTitle("用户反馈", "逐条处理用户提交的意见与问题，处理说明保留在记录中。")
    // Feedback cards show the content, status and existing note, and the form starts from the
    // item's current status and note.
    queue(items, { facts(it, "content" to "反馈内容", "status" to "状态", "reviewNote" to "处理说明") }, "处理反馈") { item ->
        edit("处理反馈", review(item, *feedbackStates)) { body -> updateFeedback(this, item, body) }
    }
}

internal fun NativeAdminActivity.renderDataRequests() = load({ api.rows("/api/business/admin/data-requests", "items") }) { items ->
    adminSectionTitle("数据申请", "用户的数据导出与账号注销申请；待处理的申请计入运营总览。")
    // The item is copied through its JSON text before "kind" is overwritten with a label. The
    // facts therefore show the label, while the untouched item goes to the form. Any kind other
    // than "deletion" is shown as a data export.
    queue(items, { facts(JSONObject(it.toString()).put("kind", if (it.str("kind") == "deletion") "账号注销" else "数据导出"),
        "kind" to "申请类型", "status" to "状态", "reviewNote" to "处理说明") }, "处理申请") { item ->
        edit("处理数据申请", review(item, *requestStates)) { body -> updateDataRequest(this, item, body) }
    }
}

internal fun NativeAdminActivity.renderPermissionApplications() = load({ api.rows("/api/business/admin/permission-applications", "items") }) { items ->
    adminSectionTitle("权限申请", "用户申请开通的功能权限；通过后权限立即加入该账号。")
    // A permission application can only be set to pending, approved or rejected.
    queue(items, { facts(it, "permissionName" to "申请权限", "reason" to "申请理由", "status" to "状态", "reviewNote" to "处理说明") }, "审批申请") { item ->
        edit("审批权限申请", review(item, "pending" to "待处理", "approved" to "通过", "rejected" to "驳回")) { body -> updatePermissionApplication(this, item, body) }
    }
}

internal fun NativeAdminActivity.renderSocialSettings() = load({ api.obj("/api/business/admin/social-settings") }) { settings ->
    adminSectionTitle("社交设置", "平台的好友与群聊规则。")
    // The settings come back as one object, not as a list, so there is a single card with a single
    // edit command.
    card("社交规则", facts(settings, "friendRequestsEnabled" to "允许发起好友申请", "groupMemberLimit" to "群成员上限")).addView(command("修改社交设置") {
        edit("社交设置", listOf(
            flag("friendRequestsEnabled", "允许发起好友申请", settings.optBoolean("friendRequestsEnabled")),
            AdminField("groupMemberLimit", "群成员上限", settings.optLong("groupMemberLimit"), AdminKind.INTEGER, required = true, min = 2, max = 100_000),
        )) { body -> updateSocialSettings(this, body) }
    })
}

internal fun NativeAdminActivity.renderPricing() = load({ api.rows("/api/business/admin/feature-pricing", "items") }) { items ->
    adminSectionTitle("功能定价", "各功能按次收取的积分或彩币、每日免费次数和按时长开通的价格。")
    for (item in items) {
        // A missing durationPrices becomes an empty object, so every term lookup below returns
        // null and no duration lines appear.
        val prices = item.optJSONObject("durationPrices") ?: JSONObject()
        // Only terms that have a price object under their day count, written as a string key,
        // produce a line; mapNotNull drops the others.
        val terms = NativeAdminPricing.terms.mapNotNull { (days, label) ->
            prices.optJSONObject("$days")?.let { "$label：${it.optLong("points")}积分／${it.optLong("coins")}彩币" }
        }
        // Duration lines are appended one per line after the summary, which ends with whether
        // charging is enabled.
        card(item.str("name"), "单次 ${item.optLong("pricePoints")}积分／${item.optLong("priceCoins")}彩币 · 每日免费${item.optLong("freeDaily")}次 · " +
            (if (item.optBoolean("enabled")) "已启用" else "未启用") + terms.joinToString("") { "\n$it" }).addView(command("设置价格") {
            // Every price field is an integer from 0 to 1,000,000; a null value becomes an empty
            // string, so an unpriced term starts blank and optional.
            fun amount(key: String, label: String, value: Any?, required: Boolean = false) =
                AdminField(key, label, value ?: "", AdminKind.INTEGER, required, min = 0, max = 1_000_000)
            // The form's body goes through NativeAdminPricing.payload and then a PATCH to the
            // item's featureKey path.
            edit("设置价格 · ${item.str("name")}", listOf(
                AdminField("name", "显示名称", item.str("name"), maxLength = 40),
                amount("pricePoints", "单次积分", item.optLong("pricePoints"), true),
                amount("priceCoins", "单次彩币", item.optLong("priceCoins"), true),
                amount("freeDaily", "每日免费次数", item.optLong("freeDaily"), true),
                flag("enabled", "启用收费", item.optBoolean("enabled")),
            ) + NativeAdminPricing.terms.flatMap { (days, label) ->
                val price = prices.optJSONObject("$days")
                // Keys join the currency and the day count, so a term with days 7 yields points_7
                // and coins_7. A term without a price object gives two blank fields.
                listOf(amount("points_$days", "$label · 积分", price?.optLong("points")), amount("coins_$days", "$label · 彩币", price?.optLong("coins")))
            }, "时长价格留空表示不按该时长开通。") { body ->
                api.call("/api/business/admin/feature-pricing/${item.str("featureKey")}", "PATCH", NativeAdminPricing.payload(body))
            }
        })
    }
}
