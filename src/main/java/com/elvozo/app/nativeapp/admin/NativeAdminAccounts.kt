/*
 * Builds the administrator screens for the platform overview, the user directory, actions on a
 * single account, and the group chat directory, all as extension functions on NativeAdminActivity.
 * Most screens hand load a loader lambda that fetches JSON from the business API, then a render
 * lambda that receives that result and adds cards, command buttons and forms to content. Screen
 * state such as filter, page, targetId, contactsVisible and the user filter fields lives on the
 * activity, so handlers change it and then call reload or a render function to redraw. Writes go
 * through confirm, edit forms and submit helpers that receive the endpoint paths built here.
 */
package com.elvozo.app.nativeapp.admin

import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.widget.doAfterTextChanged
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor
import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Shared role key/label pairs from NativeAdminUsers, used as the options for both the primary role
 * and the additional-role flags in accountForm.
 */
private val roles = NativeAdminUsers.roles
/**
 * Key to label pairs for the lottery edition; accountForm offers them as the lotteryVersion
 * choices.
 */
val versions = listOf("welfare" to "福彩", "sports" to "体彩", "dual" to "双彩")

/**
 * All three requests run inside one loader and arrive as a Triple, which the render lambda
 * destructures in the same order: overview, blacklist rows, first page of account openings.
 */
internal fun NativeAdminActivity.renderOverview() = load({
    Triple(
        api.obj("/api/business/admin/overview"),
        api.rows("/api/business/admin/registration-blacklist", "items"),
        api.obj("/api/business/admin/account-openings?page=1")
    )
})
{ (data, blacklist, openings) ->
    val totals = data.optJSONObject("totals") ?: throw IllegalStateException("运营总览缺少统计")
    // Reached only when the overview carries a totals object; without one the throw above ends
    // rendering before any view is added.
    adminSectionTitle(
        "平台状态",
        "先确认整体状态，再处理测试数据和注册限制。"
    )
    content.addView(caption("平台概况", 16).apply {
        typeface = Typeface.DEFAULT_BOLD
        setPadding(px(2), px(4), px(2), px(6))
    })
    content.addView(command("开通收费与收支") { navigate("revenue") })
    // optLong yields 0 for an absent key, so a counter the server leaves out shows as 0 instead of
    // failing.
    adminMetricGrid(
        listOf(
            Triple("用户总数", totals.optLong("users").toString(), "启用 ${totals.optLong("activeUsers")}"),
            Triple("手机验证", totals.optLong("phoneVerified").toString(), "可登录账号"),
            Triple("微信 / QQ", "${totals.optLong("wechatBound")} / ${totals.optLong("qqBound")}", "快捷登录绑定"),
            Triple("待审推荐", totals.optLong("pendingRecommendations").toString(), "人工内容"),
            Triple("待审商品", totals.optLong("pendingProducts").toString(), "课程与商品"),
            Triple("确认违规", totals.optLong("confirmedViolations").toString(), "公开内容风控"),
            Triple("数据申请", totals.optLong("pendingDataRequests").toString(), "导出与注销"),
            Triple("积分 / 彩币", "${totals.optLong("growthPoints")} / ${totals.optLong("coins")}", "全平台账本")
        )
    )
    // The opening-fee summary card is drawn only when the openings response contains a summary
    // object.
    openings.optJSONObject("summary")?.let { card("开通收费摘要", financeFacts(it)) }
    // An absent configuration falls back to an empty object, so every service below shows 待确认.
    val configuration = data.optJSONObject("configuration") ?: JSONObject()
    val readiness = card(
        "上线检查",
        "生产环境需配置短信、HTTPS、备份、告警、隐私政策和第三方 OAuth；支付未配置时不得显示充值成功或生成虚假订单。"
    )
    for ((key, label) in listOf(
        "sms" to "短信服务",
        "wechat" to "微信开放平台",
        "qq" to "QQ互联",
        "payment" to "支付服务",
        "ai" to "在线AI"
    )) {
        // A service counts as configured only when its object exists and its configured flag is
        // true; a missing object or missing flag both give false.
        val item = configuration.optJSONObject(key); val configured = item?.optBoolean("configured") == true
        readiness.addView(adminStatusRow(label, if (configured) "已配置" else "待确认", configured))
    }
    val cleanup = card(
        "测试数据清理",
        "合买测试数据删除后不能恢复；推荐移入归档并保留历史，请核实具体记录。"
    )
    // Each group-buy row gets its own delete button; the id is read with getLong only when the
    // button is tapped, not while the list is built.
    for (item in data.rows("groupBuys"))
        cleanup.addView(command("删除合买 · ${item.str("title")} · ${item.str("issue")}期") {
            confirm("删除合买", "确认永久删除：${item.str("title")}（${item.str("id")}）？",
                "/api/business/group-buys/${item.getLong("id")}/test-delete", "DELETE")
        })
    // Recommendations use the plain DELETE route on the recommendation itself, which the dialog
    // text describes as archiving rather than permanent removal.
    for (item in data.rows("recommendations"))
        cleanup.addView(command("删除推荐 · ${item.str("title")} · ${item.str("issue")}期") {
            confirm("归档推荐", "确认移入归档并保留历史：${item.str("title")}（${item.str("id")}）？",
                "/api/business/recommendations/${item.getLong("id")}", "DELETE")
        })
    card(
        "注册黑名单",
        "账号注销后手机号进入黑名单。解除后可重新注册。"
    )
    // Every blacklist entry gets a card, but the lift button appears only for entries whose status
    // is active.
    for (item in blacklist) {
        val view = card(item.str("phoneMasked"), facts(item, "reason" to "原因", "status" to "状态"))
        if (item.str("status") == "active") view.addView(command("解除黑名单") {
            confirm("解除注册黑名单", "确认允许 ${item.str("phoneMasked")} 重新注册？", "/api/business/admin/registration-blacklist/${item.getLong("id")}/lift")
        })
    }
}

/**
 * The contact directory is fetched only while contactsVisible is on, so hidden contacts never
 * leave the server; otherwise the second value is an empty list.
 */
internal fun NativeAdminActivity.renderUsers(): Unit = load({
    val users = api.rows("/api/business/users", "users")
    val contacts = if (contactsVisible) api.rows("/api/business/admin/users/contact-directory", "contacts") else emptyList()
    users to contacts
})
{ (users, contacts) ->
    contactDirectory = contacts.associateBy { it.optLong("id") }
    // contactDirectory is rebuilt on every render and keyed by user id, so renderRows can look up
    // full contacts without another request.
    adminSectionTitle(
        "账号目录",
        "按身份、版本和状态筛选账号；联系方式默认隐藏，显式查看后会写入管理员审计。"
    )
    content.addView(command("开通账号") { accountForm(null) })
    val identityOptions = listOf(
        "all" to "全部身份", "general" to "一般用户", "important" to "重点用户",
        "transferred" to "原转移用户", "recommender" to "推荐员", "salesperson" to "店员",
        "owner" to "店主", "system_admin" to "管理员", "simulated" to "模拟身份"
    )
    val versionOptions = listOf(
        "all" to "全部版本", "welfare" to "福彩用户", "sports" to "体彩用户", "dual" to "双彩用户")
    val statusOptions = listOf(
        "all" to "全部状态", "active" to "正常", "suspended" to "暂停", "disabled" to "禁封")
    // Counts skip the leading "all" option; a user holding several identities is counted under
    // each one, so these counts can add up to more than the total.
    val countRows = identityOptions.drop(1).map { option ->
        option.second to users.count { option.first in NativeAdminUsers.identities(it) }
    }
    adminMetricGrid(
        listOf(Triple("用户总数", "${users.size}", "当前目录")) + countRows.map {
            Triple(it.first, "${it.second}", "筛选可查看")
        }
    )
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(12), px(10), px(12), px(8))
        appBackground { adminSurface(AppColors.panel, AppColors.border, 12) }
    }
    // The box is filled from the shared filter field, so search text survives a reload triggered
    // by a spinner or the contact toggle.
    val searchBox = EditText(this).apply {
        hint = "搜索用户名、彩枢号、手机号或登录账号"
        contentDescription = "用户目录搜索"
        isSingleLine = true
        minHeight = px(48)
        textSize = 16f
        setText(filter)
        setPadding(px(12), 0, px(12), 0)
        appTextColor { AppColors.text }
        appHintColor { AppColors.muted }
        appBackground { adminSurface(AppColors.field, AppColors.border, 10) }
    }
    box.addView(searchBox, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(6) })
    val filters = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Each spinner stores its key, resets to the first page and calls renderUsers again, which
    // fetches the user list anew rather than only refiltering.
    filters.addView(choiceSpinner("用户身份", identityOptions, userIdentityFilter) {
        userIdentityFilter = it; page = 0; renderUsers()
    })
    filters.addView(choiceSpinner("注册版本", versionOptions, userVersionFilter) {
        userVersionFilter = it; page = 0; renderUsers()
    })
    filters.addView(choiceSpinner("账号状态", statusOptions, userStatusFilter) {
        userStatusFilter = it; page = 0; renderUsers()
    })
    box.addView(filters)
    // The checkbox reflects contactsVisible; its listener, set further down, switches modes by
    // reloading instead of changing views in place.
    val contactToggle = CheckBox(this).apply {
        text = if (contactsVisible) "联系方式：已显示（本次查看已审计）" else "联系方式：部分隐藏"
        contentDescription = "联系方式显隐"
        isChecked = contactsVisible
        minHeight = px(48); minimumHeight = px(48)
        appControlTheme()
        typeface = Typeface.DEFAULT_BOLD
        setPadding(px(2), px(4), 0, px(4))
    }
    box.addView(contactToggle)
    content.addView(box, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(10) })
    content.addView(caption("记录列表", 16).apply {
        typeface = Typeface.DEFAULT_BOLD
        setPadding(px(2), px(4), px(2), px(6))
    })
    val summary = caption("", 13).apply { appTextColor { AppColors.muted } }
    content.addView(summary)
    val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    content.addView(rows)

    // Filtering, paging and drawing happen locally on the already loaded users; search, page
    // buttons and the initial render call this without any network request.
    fun renderRows() {
        rows.removeAllViews()
        val keyword = filter.trim()
        val filtered = users.filter { user ->
            val identities = NativeAdminUsers.identities(user)
            val profile = contactDirectory[user.optLong("id")]
            val searchable = listOf(
                user.str("displayName"), user.str("username"), user.str("elvozoId"),
                user.str("phoneMasked"), profile?.str("phone"), profile?.str("wechat"),
                profile?.str("qq")
            ).joinToString(" ")
            (userIdentityFilter == "all" || userIdentityFilter in identities) &&
                (userVersionFilter == "all" || user.str("lotteryVersion") == userVersionFilter) &&
                (userStatusFilter == "all" || user.str("status") == userStatusFilter) &&
                (keyword.isBlank() || searchable.contains(keyword, ignoreCase = true))
        }
        // Twenty users per page, rounded up and never below one; 45 matches give (45 + 19) / 20 =
        // 3 pages, and 0 matches still give 1 page.
        val pages = maxOf(1, (filtered.size + 19) / 20)
        // Clamping keeps page valid when a narrower filter shrinks the result, for example page 4
        // becomes page 1 when only 2 pages remain.
        page = page.coerceIn(0, pages - 1)
        summary.text = "当前结果 ${filtered.size} 人 · 第 ${page + 1}/$pages 页"
        // Page index 2 with 45 matches drops the first 40 and shows the remaining 5.
        for (user in filtered.drop(page * 20).take(20)) {
            val id = user.optLong("id")
            val profile = contactDirectory[id]
            // The full phone appears only in contact mode, with a placeholder when the directory
            // has no number; otherwise the masked phone is used, falling back to the username.
            val phone = if (contactsVisible) profile?.str("phone").orEmpty().ifBlank { "完整号码不可用" }
            else user.str("phoneMasked", user.str("username"))
            val identityText = NativeAdminUsers.identities(user).joinToString("、") { adminLabel(it) }
            val statusText = adminLabel(user.str("status", "未记录"))
            val activePermissions = user.rows("permissionGrants").filter { it.str("status") == "active" }
            // Earliest start and latest expiry across active grants are picked by plain string
            // comparison, so the result follows the text order of the stored timestamps; only the
            // first 16 characters are shown below.
            val activeStart = activePermissions.mapNotNull { it.str("startsAt").takeIf(String::isNotBlank) }.minOrNull().orEmpty()
            val activeEnd = activePermissions.mapNotNull { it.str("expiresAt").takeIf(String::isNotBlank) }.maxOrNull().orEmpty()
            // System administrators are labelled as holding every permission; other users show the
            // length of their permissions array, or 0 when it is missing.
            val permissionText = if (user.str("role") == "system_admin") "全部权限" else "${user.optJSONArray("permissions")?.length() ?: 0}项权限"
            var description = buildString {
                appendLine("彩枢号：${user.str("elvozoId", "未分配")}")
                appendLine("手机号：$phone")
                appendLine("身份：$identityText · ${adminLabel(user.str("lotteryVersion", "dual"))} · $statusText")
                append("权限：$permissionText · ${if (activeStart.isBlank()) "立即生效" else activeStart.take(16) + " 起"} · ${if (activeEnd.isBlank()) "长期" else "至 " + activeEnd.take(16)}")
            }
            if (contactsVisible) {
                description += "\n微信：${profile?.str("wechat").orEmpty().ifBlank { "未绑定" }}\nQQ：${profile?.str("qq").orEmpty().ifBlank { "未绑定" }}"
            }
            val item = card(user.str("displayName", user.str("username")), description, rows)
            item.addView(command("查看与操作") { navigate("user", id) })
            // No ban or unban button is offered on the administrator's own account.
            if (id != owner.userId) {
                // Active accounts can be disabled; disabled or suspended ones can be restored to
                // active; any other status gets neither button.
                if (user.str("status") == "active") item.addView(command("禁封权限") {
                    confirm("禁封账号", "确认禁封 ${user.str("displayName")} 的账号权限？", "/api/business/users/$id", "PATCH", JSONObject().put("status", "disabled"))
                })
                else if (user.str("status") in setOf("disabled", "suspended")) item.addView(command("解封权限") {
                    confirm("解封账号", "确认恢复 ${user.str("displayName")} 的账号权限？", "/api/business/users/$id", "PATCH", JSONObject().put("status", "active"))
                })
            }
        }
        // The empty message tells apart an empty directory from a filter that matches nobody.
        if (filtered.isEmpty()) rows.addView(emptyPanel(
            if (users.isEmpty()) "暂无用户" else "没有符合条件的用户",
            "请调整身份、版本、状态或搜索关键词后重试。"
        ))
        // Paging only redraws the rows from the loaded list, unlike the group screen which reloads
        // from the server.
        if (page > 0) rows.addView(command("上一页") { page -= 1; renderRows() })
        if (page < pages - 1) rows.addView(command("下一页") { page += 1; renderRows() })
    }
    // Every edit to the search text resets to the first page before refiltering.
    searchBox.doAfterTextChanged {
        filter = it?.toString().orEmpty()
        page = 0
        renderRows()
    }
    // Acts only on a real change; hiding also drops the cached contacts at once, and reload then
    // fetches again with or without the contact endpoint.
    contactToggle.setOnCheckedChangeListener { _, checked ->
        if (checked != contactsVisible) {
            contactsVisible = checked
            if (!checked) contactDirectory = emptyMap()
            reload()
        }
    }
    // Draws the first page once all views and listeners are in place.
    renderRows()
}

/**
 * Builds a labelled spinner whose options are key/label pairs; only labels are shown, and onChange
 * receives the key of the item the user picks.
 */
private fun NativeAdminActivity.choiceSpinner(
    label: String,
    options: List<Pair<String, String>>,
    current: String,
    onChange: (String) -> Unit
): LinearLayout {
    val group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    group.addView(caption(label, 12).apply {
        appTextColor { AppColors.muted }
        typeface = Typeface.DEFAULT_BOLD
        setPadding(px(2), px(5), px(2), px(3))
    })
    val spinner = Spinner(this).apply {
        minimumHeight = px(48)
        contentDescription = label
        setPadding(px(10), 0, px(10), 0)
        appBackground { adminSurface(AppColors.field, AppColors.border, 10) }
        adapter = ArrayAdapter(this@choiceSpinner, android.R.layout.simple_spinner_dropdown_item, options.map { it.second })
        // A current key not found among the options falls back to the first entry, which for the
        // user filters is "all".
        val index = options.indexOfFirst { it.first == current }.takeIf { it >= 0 } ?: 0
        setSelection(index)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            private var initialized = false
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The first callback comes from the initial selection, not from the user.
                if (!initialized) { initialized = true; return }
                // The position maps back to the option list in the same order the adapter was
                // given, so the key matches the label shown.
                onChange(options[position].first)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }
    group.addView(spinner, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(4) })
    return group
}

/**
 * The single-account screen finds targetId in the full user list; an id no longer in the list
 * throws the 账号不存在 message instead of showing an empty card.
 */
internal fun NativeAdminActivity.renderUser() = load({
    val users = api.rows("/api/business/users", "users")
    users.firstOrNull { it.optLong("id") == targetId }
        ?: throw IllegalStateException("账号不存在或已不在当前列表中")
}) { user ->
    card(user.str("displayName"), facts(
        user, "username" to "登录账号", "elvozoId" to "彩枢号", "phoneMasked" to "手机号",
        "role" to "身份", "userCategory" to "分类", "status" to "状态", "lotteryVersionLabel" to "彩票版本",
        "growthPoints" to "成长积分", "coins" to "彩币", "complianceScore" to "合规评分",
        "createdAt" to "注册时间"
    )).addView(adminStatusRow("当前账号状态", adminLabel(user.str("status", "未记录")), user.str("status") == "active"))
    // Base path shared by the contact lookup and most save helpers below.
    val accountPath = "/api/business/admin/users/$targetId"
    // Full contacts are loaded only on request and drawn below the profile; the hide button simply
    // reloads the screen, which drops them.
    content.addView(command("查看完整联系方式") {
        load({ api.obj(accountPath) }) { profile ->
            card("完整联系方式", facts(profile, "phone" to "手机号", "wechat" to "微信", "qq" to "QQ"))
            content.addView(command("隐藏并返回账号") { reload() })
        }
    })
    // Clears the screen to an edition picker; each edition button opens the priced opening form
    // for this user, and the return button reloads the profile.
    content.addView(command("按 V7 开通会员权限") {
        content.removeAllViews()
        adminSectionTitle("选择开通版本", user.str("displayName"))
        membershipEditions.forEach { (edition, title) ->
            content.addView(command(title) { lotteryOpeningForm(user, edition) })
        }
        content.addView(command("返回用户资料") { reload() })
    })
    content.addView(command("账号权限与状态") { accountForm(user) })
    content.addView(command("修改账号资料") {
        edit("修改账号资料", listOf(
            AdminField("phone", "新手机号（留空保留）", maxLength = 11),
            AdminField("displayName", "软件用户名", user.str("displayName"), required = true, maxLength = 40),
            AdminField("elvozoId", "彩枢号", user.str("elvozoId"), required = true, maxLength = 8),
            AdminField("newPassword", "修改最新密码（选填）", kind = AdminKind.PASSWORD)
        ), "手机号、用户名、彩枢号绑定同一账号。修改本人手机号或密码后需重新登录。") { form ->
            patchIdentity(accountPath, form)
        }
    })
    // Assigning a elvozo id also asks for the current top administrator password, which
    // patchElvozoId receives with the form.
    content.addView(command("设置彩枢号") {
        edit("分配彩枢号", listOf(
            AdminField("elvozoId", "彩枢号", user.str("elvozoId"), required = true, maxLength = 8),
            AdminField("password", "当前最高管理员密码", kind = AdminKind.PASSWORD, required = true)
        ), "5～8位纯数字，号码不可重复。") { form -> patchElvozoId(accountPath, form) }
    })
    content.addView(command("设置头像") {
        edit("设置头像", listOf(
            AdminField("avatarUrl", "头像图片地址", user.str("avatarUrl").takeIf { it.startsWith("https://") }.orEmpty())
        ), "填写 https 图片地址；留空恢复默认头像。") { form -> patchAvatar(accountPath, form) }
    })
    content.addView(command("从手机选择头像") {
        // The picked image is handed to uploadAvatar inside runWrite with the same account path as
        // the other profile writes.
        chooseFile("image/*", 2_097_152) { file -> runWrite { uploadAvatar(accountPath, file) } }
    })
    // Simulated identity management is offered only for accounts whose identityKind is real.
    if (user.str("identityKind") == "real") content.addView(command("模拟身份管理") {
        operatingIdentities(accountPath)
    })
    content.addView(command("开通或修改店主门店") { ownerForm(user) })
    content.addView(command("营销充值／去水印会员") { marketingForm(user) })
    content.addView(command("重置登记绑定") {
        confirm("重置登记绑定", "确认清除该账号已绑定的登记员和门店，下次登记时重新绑定？",
            "/api/business/store-alliance-bindings/$targetId", "DELETE")
    })
    // Clearing friends and deactivation are hidden when the target is the administrator's own
    // account.
    if (targetId != owner.userId) {
        content.addView(command("清空聊天好友") {
            confirm("清空好友", "确认清空 ${user.str("displayName")} 的全部好友关系？此操作不能恢复。",
                "/api/business/users/$targetId/friendships", "DELETE")
        })
        // Deactivation goes through a form that needs the typed confirmation phrase and a reason
        // before deleteUser runs.
        content.addView(command("注销／删除账号") {
            edit("注销账号", listOf(
                AdminField("confirmation", "输入“注销用户”确认", required = true),
                AdminField("reason", "注销原因", required = true, maxLength = 200)
            ), "账号权限与会话将关闭，手机号会加入注册黑名单。") { form ->
                deleteUser(form)
            }
        })
    }
}

/**
 * Fetches the price quote for one edition first, then builds the opening form from it.
 */
private fun NativeAdminActivity.lotteryOpeningForm(user: JSONObject, edition: String) = load({
    api.obj("/api/business/admin/v7/opening-prices?edition=$edition")
}) { quote -> lotteryOpeningFormBody(user, edition, quote) }

private fun NativeAdminActivity.lotteryOpeningFormBody(
    user: JSONObject,
    edition: String,
    quote: JSONObject
) {
    // Days to label, kept in insertion order so choices appear from shortest to longest.
    val durations = linkedMapOf(30 to "1个月", 60 to "2个月", 90 to "3个月", 180 to "6个月",
        365 to "1年", 730 to "2年", 1825 to "5年")
    val enabledFeatures = quote.rows("rows").filter { it.optBoolean("enabled") }
    // A feature becomes a field only when it is enabled, has durationPrices and prices at least
    // one listed duration; unlisted durations are ignored.
    val permissionFields = enabledFeatures.mapNotNull { item ->
        val prices = item.optJSONObject("durationPrices") ?: return@mapNotNull null
        val choices = durations.mapNotNull { (duration, label) ->
            prices.optJSONObject(duration.toString())?.let {
                val cents = it.optLong("amountCents")
                // Cents are shown as yuan with any fraction kept, so 12999 cents shows as ¥129.99, and
                // the China locale groups digits, so 1234500 cents shows as ¥12,345.
                duration.toString() to "$label · ¥${NumberFormat.getNumberInstance(Locale.CHINA).format(cents / 100.0)}"
            }
        }
        // The blank first option means the feature is not opened, and it is also the default
        // value.
        if (choices.isEmpty()) null else AdminField(
            item.str("featureKey"), item.str("name"), "", AdminKind.CHOICE,
            options = listOf("" to "不开通") + choices
        )
    }
    // One request id is made per opened form and captured by the submit lambda, so repeated
    // submits from the same form send the same id.
    val requestId = UUID.randomUUID().toString()
    // The edition label comes from membershipEditions with getValue, which throws for an edition
    // not in that map.
    edit(
        "会员开通 · ${user.str("displayName")}",
        permissionFields + listOf(
            money("actualAmount", "本笔实收（元，赠送填 0）", required = true),
            AdminField("remark", "开通备注", required = true, maxLength = 160),
            AdminField("giftDescription", "赠送内容", maxLength = 160),
            flag("confirmed", "已核对用户、开通时长和实收", required = true)
        ), "${membershipEditions.getValue(edition)}。为各项目选择时长，可在一笔内开通多项。"
    ) { form -> LotteryOpeningGrantLambda(permissionFields, this, user, requestId, edition, quote)(form) }
}

/**
 * A null user means creating a new account; otherwise the form edits that user's role, status and
 * permissions.
 */
private fun NativeAdminActivity.accountForm(user: JSONObject?) {
    load({ api.obj("/api/business/platform-catalog") }) { catalog ->
        if (user == null) renderUsersBehindForm() else card(
            user.str("displayName"), "保存后按服务器现有权限规则生效。"
        )
        // Default dates follow the same rule as the list: earliest start and latest expiry among
        // active grants, as strings; a new account gets blanks.
        val activeGrants = user?.rows("permissionGrants")?.filter { it.str("status") == "active" }.orEmpty()
        val defaultStart = activeGrants.mapNotNull { it.str("startsAt").takeIf(String::isNotBlank) }.minOrNull().orEmpty()
        val defaultEnd = activeGrants.mapNotNull { it.str("expiresAt").takeIf(String::isNotBlank) }.maxOrNull().orEmpty()
        // Reads the permission keys the catalog lists under roleDefaults for a role; a missing map
        // or role gives an empty list.
        fun defaultPermissions(roleKey: String): List<String> =
            catalog.optJSONObject("roleDefaults")?.optJSONArray(roleKey)?.let { array ->
                (0 until array.length()).map { array.getString(it) }
            }.orEmpty()
        val defaultRole = user?.str("role") ?: "user"
        val defaultVersion = user?.str("lotteryVersion") ?: "welfare"
        val fields = mutableListOf<AdminField>()
        if (user == null) fields += listOf(
            AdminField("username", "登录手机号", required = true, maxLength = 11),
            AdminField("displayName", "显示名称", required = true, maxLength = 40),
            AdminField("password", "初始密码（留空使用默认密码）", kind = AdminKind.PASSWORD)
        )
        // New accounts cannot be given the system_admin role here; existing accounts see every
        // role.
        fields += AdminField(
            "role", "角色", defaultRole, AdminKind.CHOICE,
            options = if (user == null) roles.filterNot { it.first == "system_admin" } else roles
        )
        // The same system_admin restriction applies to additional roles; a flag starts checked
        // only when the user already holds that role apart from the primary one.
        val additionalRoleChoices = roles.filterNot { user == null && it.first == "system_admin" }
        val existingRoles = user?.let { NativeAdminUsers.roles(it) }.orEmpty()
        fields += additionalRoleChoices.map { (key, label) ->
            flag("additionalRole_$key", "附加身份 · $label", key != defaultRole && key in existingRoles)
        }
        val defaultCategory = user?.str("userCategory") ?: "general"
        fields += choice(
            "userCategory", "用户分类", defaultCategory,
            "general" to "一般用户", "important" to "重点用户", "transferred" to "原转移用户",
            "team" to "团队用户", "agent" to "代理用户", "free" to "免费用户"
        )
        fields += AdminField("lotteryVersion", "彩票版本", defaultVersion, AdminKind.CHOICE, options = versions)
        // Status and point adjustment only make sense for existing accounts, so they are left out
        // when creating.
        if (user != null) fields += choice(
            "status", "账号状态", user.str("status"),
            "active" to "启用／解封", "suspended" to "暂停", "disabled" to "封禁"
        )
        fields += listOf(
            date("startsAt", "权限开始时间", defaultStart),
            date("expiresAt", "权限结束时间（空为长期）", defaultEnd)
        )
        if (user != null) fields += listOf(
            number("pointDelta", "成长积分调整", 0, null, null),
            AdminField("pointReason", "积分调整原因", "管理员授权调整", maxLength = 100)
        )
        // Features listed in the catalog pricing are memberships opened through the V7 form, so
        // they are removed from the plain permission choices.
        val memberships = catalog.rows("pricing").map { it.str("featureKey") }.toSet()
        val products = catalog.rows("permissions").filterNot { it.str("key") in memberships }
        // An existing user starts from their own permissions array when present; a new user, or
        // one without that array, starts from the defaults of the primary role.
        val initialPermissions = if (user != null && user.optJSONArray("permissions") != null) {
            user.optJSONArray("permissions").let { array -> (0 until array.length()).map { array.getString(it) } }
        } else defaultPermissions(defaultRole)
        edit(
            if (user == null) "开通账号" else "账号权限与状态",
            fields,
            "基本权限结束时间留空表示长期有效。会员项目在「按 V7 开通会员权限」登记。",
            { form ->
                form.permissions(products, initialPermissions, defaultVersion)
                // Replaces the selection with the distinct union of defaults for the primary role
                // and every checked additional role; defaults [a, b] and [b, c] give [a, b, c].
                fun syncRoleDefaults() {
                    val visibleRoles = listOf(form.value("role")) + additionalRoleChoices
                        .filter { form.value("additionalRole_${it.first}") == "true" }
                        .map { it.first }
                    val defaults = visibleRoles.flatMap { defaultPermissions(it) }.distinct()
                    form.permissions(products, defaults, form.value("lotteryVersion"))
                }
                // Changing the primary or any additional role resets the permission list to those
                // defaults, discarding manual picks.
                form.changed("role") { syncRoleDefaults() }
                additionalRoleChoices.forEach { (key, _) ->
                    form.changed("additionalRole_$key") { syncRoleDefaults() }
                }
                // Changing the version keeps the current picks and only redraws the permission
                // list for the new version.
                form.changed("lotteryVersion") {
                    form.permissions(products, form.selectedPermissions(), form.value("lotteryVersion"))
                }
            }
        ) { form -> AccountFormSaveLambda(user, this)(form) }
    }
}

/**
 * Adds only a return button that reloads the user list above the creation form.
 */
private fun NativeAdminActivity.renderUsersBehindForm() {
    content.addView(command("返回用户列表") { reload() })
}

/**
 * Loads the identity settings for one account, then offers a bulk authorisation form and one edit
 * card per existing identity.
 */
private fun NativeAdminActivity.operatingIdentities(base: String) = load({
    api.obj("$base/operating-identities")
}) { data ->
    content.addView(command("管理模拟身份授权") {
        edit("模拟身份授权", listOf(
            flag("enabled", "开通多身份功能", data.optBoolean("enabled")),
            date("expiresAt", "授权结束时间", data.str("expiresAt")),
            number("count", "补足身份数量", data.rows("identities").size, 0, 100),
            AdminField("prefix", "新身份名称前缀", "运营身份", required = true, maxLength = 24)
        )) { form -> OperatingIdentitiesSaveLambda(this, base)(form) }
    })
    // Each card shows whether its grant is still active, and the edit form prefills the name with
    // everything after " · 模拟运营身份" cut off.
    for (item in data.rows("identities"))
        card(item.str("displayName"), if (item.optBoolean("grantActive")) "授权有效" else "授权已撤销")
            .addView(command("编辑身份") {
                edit("编辑模拟身份", listOf(
                    AdminField("displayName", "身份名称", item.str("displayName").substringBefore(" · 模拟运营身份"), required = true, maxLength = 28),
                    AdminField("avatarUrl", "头像图片地址", item.str("avatarUrl")),
                    flag("active", "授权有效", item.optBoolean("grantActive"))
                )) { form -> OperatingIdentityUpdateLambda(this, base, item)(form) }
            })
}

/**
 * Looks for the store whose owner_id, or ownerId when that key is absent, equals this user's id;
 * only the first match is used.
 */
private fun NativeAdminActivity.ownerForm(user: JSONObject) = load({ api.rows("/api/business/stores", "stores") }) { stores ->
    val current = stores.firstOrNull { it.optLong("owner_id", it.optLong("ownerId")) == user.getLong("id") }
    card("店主门店", current?.str("name") ?: "尚未创建门店")
    content.addView(command("开通／更新门店") { editOwnerStore(current, user) })
    // Lifecycle actions such as suspend, transfer or close are offered only when the user already
    // has a store.
    if (current != null) content.addView(command("店主生命周期操作") {
        edit("店主权限操作", listOf(
            choice("action", "操作", "suspend", "suspend" to "暂停权限", "reactivate" to "恢复权限",
                "revoke" to "取消权限", "transfer" to "更换店主", "close" to "注销门店"),
            number("newOwnerId", "新店主用户编号（更换时填写）", "", 1, Long.MAX_VALUE),
            AdminField("reason", "操作原因", required = true, maxLength = 500)
        )) { form -> ownerActions(current, form) }
    })
}

/**
 * Prefills from snake_case store fields when a store exists; a new store is named after the user's
 * display name followed by 门店.
 */
private fun NativeAdminActivity.editOwnerStore(current: JSONObject?, user: JSONObject) {
    edit("开通店主门店", listOf(
        AdminField("storeName", "门店名称", current?.str("name") ?: "${user.str("displayName")}门店", required = true, maxLength = 80),
        AdminField("storeNumber", "唯一门店店号", current?.let { it.str("store_number", it.str("storeNumber")) } ?: "", required = true, maxLength = 40),
        date("validFrom", "店主权限开始", current?.str("owner_valid_from")),
        date("validTo", "店主权限结束", current?.str("owner_valid_to")),
        flag("allianceEnabled", "同时开通联盟合买登记", true)
    )) { form -> activateOwner(user, form) }
}

/**
 * Loads the marketing video grants for the user; the same id path is reused as the base for grant
 * and revoke requests.
 */
private fun NativeAdminActivity.marketingForm(user: JSONObject) = load({
    api.obj("/api/business/admin/marketing-access/${user.getLong("id")}")
}) { data ->
    val base = "/api/business/admin/marketing-access/${user.getLong("id")}"
    content.addView(command("充值／开通去水印会员") {
        // A fresh request id is made each time the form is opened, and every submit from that form
        // reuses it.
        val requestId = UUID.randomUUID().toString()
        // Start time defaults to the current Asia/Shanghai time with seconds and nanoseconds cut
        // to zero.
        edit("营销视频资格", listOf(
            choice("kind", "开通类型", "recharge", "recharge" to "充值视频资格（带水印）", "membership" to "去水印会员"),
            money("price", "实际价格（元）", required = true),
            date("startsAt", "开始时间（北京时间）", LocalDateTime.now(ZoneId.of("Asia/Shanghai")).withSecond(0).withNano(0), true),
            date("expiresAt", "结束时间（北京时间）", required = true),
            AdminField("receipt", "收款凭证／流水号", required = true, maxLength = 160),
            AdminField("reason", "开通原因", required = true, maxLength = 500),
            flag("paymentConfirmed", "已核实收款金额、对象及有效期", required = true)
        )) { form -> MarketingFormSaveLambda(requestId, this, base)(form) }
    })
    // Each grant becomes a card showing its raw cents and times; only active grants get a revoke
    // button, which asks for a reason.
    for (grant in data.rows("grants")) {
        val label = if (grant.str("kind") == "membership") "去水印会员" else "充值视频资格"
        val detail = facts(grant, "price_cents" to "实收（分）", "starts_at" to "开始时间", "expires_at" to "结束时间", "status" to "状态")
        val item = card(label, detail)
        if (grant.str("status") == "active") item.addView(command("撤销资格") {
            edit("撤销营销资格", listOf(AdminField("reason", "撤销原因", required = true, maxLength = 500))) { form ->
                MarketingFormRevokeLambda(this, base, grant)(form)
            }
        })
    }
}

/**
 * Unlike the user list, searching, status filtering and paging are done by the server; this screen
 * reuses the activity's shared filter and page fields.
 */
internal fun NativeAdminActivity.renderGroups() = load({
    api.obj("/api/business/admin/groups?q=${query(filter)}&status=$groupStatus&page=$page")
}) { data ->
    adminSectionTitle(
        "群聊目录",
        "先按状态筛选，再打开群卡片执行解散等高影响操作。"
    )
    // The search form's values are read only when the query button is pressed, not on each change.
    val searchForm = NativeAdminForm(this, listOf(
        AdminField("q", "搜索群名称／群号", filter, maxLength = 80),
        choice("status", "群状态", groupStatus, "active" to "正常", "archived" to "已解散", "all" to "全部")
    ))
    content.addView(searchForm.view)
    // Stores the new search terms, returns to the first page and reloads from the server.
    content.addView(command("查询群聊") {
        filter = searchForm.value("q")
        groupStatus = searchForm.value("status")
        page = 0
        reload()
    })
    content.addView(caption("共${data.optInt("total")}个群 · 第${page + 1}页", 13))
    for (group in data.rows("groups")) {
        val item = card(group.str("title"), facts(
            group, "groupNumber" to "群号", "ownerName" to "群主", "memberCount" to "成员数",
            "archivedAt" to "解散时间"
        ))
        // The dissolve button appears only when the server marks the group with canDissolve.
        if (group.optBoolean("canDissolve"))
            item.addView(command("解散群聊") { dissolveGroup(group) })
    }
    // With total 45 and page size 20, pages 0 and 1 show a next button (20 < 45, 40 < 45) and page
    // 2 does not (60 is not below 45); page size falls back to 20 when absent.
    if (page > 0) content.addView(command("上一页") { page -= 1; reload() })
    if ((page + 1) * data.optInt("pageSize", 20) < data.optInt("total"))
        content.addView(command("下一页") { page += 1; reload() })
}

/**
 * Dissolving requires the typed confirmation phrase and a reason, both passed to dissolveGroup
 * with the group object.
 */
private fun NativeAdminActivity.dissolveGroup(group: JSONObject) {
    edit("解散 ${group.str("title")}", listOf(
        AdminField("confirmation", "输入“解散群聊”确认", required = true),
        AdminField("reason", "解散原因（2～200字）", required = true, maxLength = 200)
    ), "群历史与成员记录按现有服务器规则保留。") { form -> dissolveGroup(group, form) }
}
