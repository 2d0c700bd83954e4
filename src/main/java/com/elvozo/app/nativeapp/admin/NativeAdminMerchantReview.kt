/*
 * Renders the admin screens for reviewing merchant verification requests: a paged list filtered by
 * status, and a detail view with approve and reject actions. Each screen fetches its data in
 * load's first lambda and builds views from the result in the second. The list keeps its filter
 * and page in the activity fields merchantReviewStatus and merchantReviewPage, and calls reload()
 * after changing them. Each card opens "merchant-review-item" with the applicant's user id, which
 * the detail screen reads back as targetId. Approve and reject both post to the same per-user
 * review endpoint and differ only in the body they send.
 */
package com.elvozo.app.nativeapp.admin

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor
import org.json.JSONObject

/**
 * 店主认证审核：分页卡片 + 状态切换 + 通过/驳回。
 * 审核动作走 /review（通过时由后端建店）。
 */
fun NativeAdminActivity.renderMerchantReview() {
    load({
        // The query is built from the activity's current status, page and page size, so a change
        // to those fields takes effect only after reload().
        val page = api.obj("/api/business/merchant-verifications?status=$merchantReviewStatus&page=$merchantReviewPage&size=$merchantReviewPageSize")
        val items = rows(page, "items")
        // If the response omits total, page or pageSize, the code falls back to the item count,
        // the requested page and the requested size.
        NativeMerchantReviewPage(items, page.optLong("total", items.size.toLong()), page.optInt("page", merchantReviewPage), page.optInt("pageSize", merchantReviewPageSize))
    }) { data ->
        adminSectionTitle("店主认证审核", "按状态回看待审/已通过/已驳回；逐项核对资料，通过后由服务端自动建店并授予店主权限。")

        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf("pending" to "待审核", "approved" to "已通过", "rejected" to "已驳回").forEach { (value, label) ->
            tabs.addView(
                command(if (merchantReviewStatus == value) "$label ✓" else label) {
                    // Tapping the tab that is already selected does nothing. Switching tabs resets
                    // the page to 0, so a new filter always starts on its first page.
                    if (merchantReviewStatus != value) {
                        merchantReviewStatus = value
                        merchantReviewPage = 0
                        reload()
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = px(6) },
            )
        }
        content.addView(tabs)
        // Ceiling division with a minimum of 1. A total of 0 gives 1 page, and a total of 21 with
        // size 10 gives (21 + 9) / 10 = 3 pages.
        val pages = maxOf(1, ((data.total + data.pageSize - 1) / data.pageSize).toInt())
        content.addView(caption("共 ${data.total} 条 · 第 ${data.page + 1}/$pages 页", 13).apply { appTextColor(this) { AppColors.muted } })

        // An empty page past the first, for example after the total has shrunk, steps back one
        // page and reloads instead of showing the empty panel.
        if (data.items.isEmpty() && data.page > 0) {
            merchantReviewPage = data.page - 1
            reload()
            return@load
        }
        if (data.items.isEmpty()) {
            content.addView(
                emptyPanel(
                    when (merchantReviewStatus) {
                        "approved" -> "暂无已通过认证"
                        "rejected" -> "暂无已驳回认证"
                        else -> "暂无待审核认证"
                    },
                    "切换上方状态或点右上角“刷新”重新读取。"
                )
            )
        } else {
            // Each raw row is parsed once. The derived missing-file list and waitingHours then
            // drive the warnings below.
            data.items.map { NativeMerchantVerificationData.parse(it) }.forEach { verification ->
                val title = "${verification.displayName.ifBlank { "用户 ${verification.userId}" }} · ${verification.storeName.ifBlank { "未填门店名" }}"
                val missing = NativeMerchantVerificationData.missing(verification)
                val body = buildString {
                    append("状态：${NativeMerchantVerificationData.statusLabel(verification.status)}\n")
                    append("手机：${verification.phone.ifBlank { "-" }} · 身份证：${verification.identity.ifBlank { "-" }}\n")
                    append("代销证：${verification.licenseNumber.ifBlank { "-" }} · 终端机：${verification.terminalNumber.ifBlank { "-" }}\n")
                    append("店号：${verification.storeNumber.ifBlank { "-" }} · 提交：${NativeMerchantVerificationData.timeLabel(verification.updatedAt).ifBlank { "-" }}")
                    if (verification.reviewedAt.isNotBlank()) append(" · 审核：${NativeMerchantVerificationData.timeLabel(verification.reviewedAt)}")
                }
                card(title, body).apply {
                    // Both warnings apply only to pending requests. The wait warning appears once
                    // waitingHours reaches 24, so 24 shows it and 23 does not.
                    if (missing.isNotEmpty() && verification.status == "pending") {
                        addView(caption("资料缺失：${missing.joinToString("、")}", 13).apply { appTextColor(this) { AppColors.danger } })
                    }
                    if (verification.status == "pending" && verification.waitingHours >= 24) {
                        addView(caption("已等待 ${verification.waitingHours} 小时，超过 24 小时 SLA", 13).apply { appTextColor(this) { AppColors.warning } })
                    }
                    // Navigation carries the userId. The detail fetch and the review endpoint are
                    // both keyed by that id.
                    addView(command(if (verification.status == "pending") "查看资料并审核" else "查看资料") { navigate("merchant-review-item", verification.userId) })
                }
            }
        }

        // The pager appears only when there is more than one page. With 3 pages, page index 0
        // shows only "next" and index 2 shows only "previous", because 2 + 1 < 3 is false.
        if (pages > 1) {
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                if (data.page > 0) addView(command("上一页") { merchantReviewPage = data.page - 1; reload() })
                if (data.page + 1 < pages) addView(command("下一页") { merchantReviewPage = data.page + 1; reload() })
            }.also(content::addView)
        }
    }
}

/** 单条认证资料详情 + 审核动作。 */
fun NativeAdminActivity.renderMerchantReviewItem() {
    load({
        // A non-positive targetId throws here, so no detail request is sent.
        require(targetId > 0) { "认证申请编号无效" }
        api.obj("/api/business/merchant-verifications/$targetId")
    }) { row ->
        val item = NativeMerchantVerificationData.parse(row)
        adminSectionTitle("认证资料审核", "资料只用于资质核对；通过会立即建店并授权，驳回原因申请人可见。")
        card(
            item.displayName.ifBlank { "用户 ${item.userId}" },
            buildString {
                append("用户编号：${item.userId}\n")
                append("状态：${NativeMerchantVerificationData.statusLabel(item.status)}\n")
                append("提交：${NativeMerchantVerificationData.timeLabel(item.updatedAt).ifBlank { "-" }}")
                if (item.reviewedAt.isNotBlank()) append(" · 审核：${NativeMerchantVerificationData.timeLabel(item.reviewedAt)}")
            }
        ).apply {
            if (item.reviewNote.isNotBlank()) {
                // A pending request that still carries a note has been reviewed before, so the
                // note is labelled as the previous opinion. Rejected notes use the danger colour
                // and all others use muted.
                addView(caption(if (item.status == "pending") "上次审核意见：${item.reviewNote}" else "审核意见：${item.reviewNote}", 13).apply {
                    appTextColor(this) { if (item.status == "rejected") AppColors.danger else AppColors.muted }
                })
            }
        }
        card(
            "证件与门店",
            buildString {
                append("手机号：${item.phone.ifBlank { "-" }}\n")
                append("身份证号：${item.identity.ifBlank { "-" }}\n")
                append("彩票代销证：${item.licenseNumber.ifBlank { "-" }}\n")
                append("彩票终端机号：${item.terminalNumber.ifBlank { "-" }}\n")
                append("门店名称：${item.storeName.ifBlank { "-" }}\n")
                append("门店店号：${item.storeNumber.ifBlank { "-" }}\n")
                append("门店地址：${item.storeAddress.ifBlank { "-" }}\n")
                append("门店联系方式：${item.storeContact.ifBlank { "-" }}")
            }
        )
        val missing = NativeMerchantVerificationData.missing(item)
        card("认证资料", "逐项点开核对；缺项不能通过。").apply {
            // Walks the fixed evidence list in order. An entry counts as uploaded only when the
            // item's evidence map holds true for its key. Videos open a player and everything else
            // opens an image preview, with the file path derived from userId and the evidence key.
            NativeMerchantVerificationData.evidence.forEach { evidence ->
                if (item.evidence[evidence.key] == true) {
                    addView(
                        command(if (evidence.key == "video") "播放${evidence.label}" else "查看${evidence.label}") {
                            val path = NativeMerchantVerificationData.filePath(item.userId, evidence.key)
                            if (evidence.key == "video") previewVideo(evidence.label, path) else previewImage(evidence.label, path)
                        }
                    )
                } else {
                    addView(caption("${evidence.label}：未上传", 13).apply { appTextColor(this) { AppColors.danger } })
                }
            }
        }
        if (item.status == "pending") {
            if (missing.isNotEmpty()) {
                // This is only a warning. Both action buttons are still shown, and the server
                // decides whether an approval with missing files fails.
                content.addView(caption("有 ${missing.size} 项资料未上传，直接通过会被服务端拒绝。", 13).apply { appTextColor(this) { AppColors.warning } })
            }
            // Approval sends only the status, through confirm with an explicit method and JSON
            // body; the prompt text asks the reviewer to confirm every document was checked.
            val approve: () -> Unit = {
                confirm(
                    "通过店主认证",
                    "将立即为 ${item.displayName.ifBlank { "该账号" }} 建店、授予店主权限，并解除合买与合规等认证门槛。确认已逐项核对 7 类资料？",
                    "/api/business/merchant-verifications/${item.userId}/review",
                    "POST",
                    JSONObject().put("status", "approved")
                )
            }
            val reject: () -> Unit = {
                edit(
                    "驳回店主认证",
                    listOf(AdminField("reviewNote", "驳回原因（申请人可见，2～500字）", kind = AdminKind.LONG_TEXT, required = true, max = 500)),
                ) { values ->
                    val note = str(values, "reviewNote").trim()
                    // Length is checked again after trimming, because surrounding spaces could
                    // pass the field's own limits. For example, "  a  " trims to "a", length 1,
                    // and is refused.
                    require(note.length in 2..500) { "驳回原因需 2～500 字" }
                    api.call(
                        "/api/business/merchant-verifications/${item.userId}/review",
                        "POST",
                        JSONObject().put("status", "rejected").put("reviewNote", note)
                    )
                }
            }
            // Two buttons with weight 1 and width 0 split the bar evenly. The 10px left margin on
            // the second button separates them.
            val bar = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(px(12), px(10), px(12), px(10))
                appBackgroundColor(this) { AppColors.panel }
                elevation = px(8).toFloat()
                addView(
                    barButton("通过并开通门店", true, approve),
                    LinearLayout.LayoutParams(0, px(48), 1f)
                )
                addView(
                    barButton("驳回并说明原因", false, reject),
                    LinearLayout.LayoutParams(0, px(48), 1f).apply { leftMargin = px(10) }
                )
            }
            // The bottom bar is shown only while the request is pending.
            showPageBottomBar(bar)
        } else {
            // The non-pending branch hides the bar explicitly rather than leaving whatever bar
            // state the page already had.
            hidePageBottomBar()
            content.addView(caption("该申请已处理（${NativeMerchantVerificationData.statusLabel(item.status)}），不会再出现在待审列表。", 13).apply { appTextColor(this) { AppColors.muted } })
        }
        // finish() closes this activity instead of rebuilding the list in place.
        content.addView(command("返回待审列表") { finish() })
    }
}

/**
 * Builds the fixed-height bottom-bar buttons. A primary button has a filled primary background.
 * Otherwise it uses a danger wash with a danger border and danger text.
 */
private fun NativeAdminActivity.barButton(text: String, primary: Boolean, action: () -> Unit) =
    Button(this).apply {
        appControlTheme(this)
        this.text = text
        textSize = 14f
        isAllCaps = false
        // minHeight on the button and minimumHeight on the view are separate constraints, so both
        // are set to keep the 48px height.
        minHeight = px(48)
        minimumHeight = px(48)
        setPadding(px(6), 0, px(6), 0)
        appBackground(this) { if (primary) adminSurface(AppColors.primary, AppColors.primary, 10) else adminSurface(AppColors.dangerWash, AppColors.danger, 10) }
        appTextColor(this) { if (primary) AppColors.onPrimary else AppColors.danger }
        setOnClickListener { action() }
    }
