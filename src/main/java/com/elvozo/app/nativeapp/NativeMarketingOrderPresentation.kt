/*
 * Turns a payment JSON object into display text and flags: a status line that joins payment and
 * video production states, a title summary, a payment deadline, a notice about refunds on extra
 * payments, and whether the screen should poll again. All field reads go through text(), which
 * maps missing keys and JSON nulls to empty. expired() feeds both canPay() and deadline(). The
 * methods are stateless, and the time-based ones accept a `now` so expiry can be checked against a
 * fixed instant.
 */
package com.elvozo.app.nativeapp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Presentation helpers for order and video status: payment labels,
 * production state, expiry deadlines and refresh rules.
 */
internal object NativeMarketingOrderPresentation {
    /**
     * These are the terminal production statuses. A PAID order whose video status is outside this
     * set keeps needsRefresh true.
     */
    private val finished = setOf(
        "DONE",
        "REVIEWED",
        "COMPLETE",
        "COMPLETED",
        "SUCCEEDED",
        "FAILED",
        "FAILED_FINAL",
        "REVIEW_FAILED",
        "CANCELED",
        "CANCELLED"
    )

    /**
     * optString returns the text "null" for a JSON null, so that value and a missing key both
     * become an empty string.
     */
    fun text(value: JSONObject, key: String): String = value.optString(key).takeUnless { it == "null" }.orEmpty()
    /**
     * Formats an ISO-8601 instant in the device's time zone. Any string that Instant.parse
     * rejects, including an empty one, is returned unchanged instead of throwing.
     */
    fun time(value: String): String = runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)

    /**
     * An expiresAt equal to `now` counts as expired. A missing or unparsable expiresAt gives
     * false, so such orders never expire here.
     */
    fun expired(payment: JSONObject, now: Instant = Instant.now()): Boolean {
        return runCatching { !Instant.parse(text(payment, "expiresAt")).isAfter(now) }
            .getOrDefault(false)
    }

    /**
     * All three conditions must hold, and a missing canPay flag reads as false.
     */
    fun canPay(payment: JSONObject, now: Instant = Instant.now()): Boolean {
        return payment.optBoolean("canPay") &&
            text(payment, "channel") == "ALIPAY" &&
            !expired(payment, now)
    }

    /**
     * Empty and unrecognised states fall through to the catch-all label.
     */
    fun label(state: String): String = when (state) {
        "OPEN", "AWAITING_PAYMENT" -> "待付款"
        "PAID" -> "已付款"
        "CLOSED" -> "已关闭"
        "EXEMPT" -> "历史测试记录"
        "REFUND_PENDING" -> "原路退款处理中"
        "REFUND_ABNORMAL" -> "退款待处理"
        "REFUNDED" -> "已全额退款"
        else -> "状态待核对"
    }

    fun state(payment: JSONObject): String {
        val paymentState = text(payment, "status")
        // A missing video object gives an empty production part, which is later dropped.
        // Unrecognised non-empty statuses read as still in production.
        val production = payment.optJSONObject("video")?.let { text(it, "status") }.orEmpty().let { productionState ->
            when (productionState) {
                "" -> ""
                "SUCCEEDED", "DONE", "REVIEWED", "COMPLETE", "COMPLETED" -> "制作完成"
                "REVIEW_FAILED", "FAILED_FINAL", "FAILED" -> "制作失败"
                "CANCELED", "CANCELLED" -> "已取消制作"
                "PENDING", "QUEUED", "AWAITING_PAYMENT", "CREATED" -> "排队制作中"
                else -> "制作中"
            }
        }
        val payLabel = label(paymentState)
        // The production part is hidden while payment is awaited, and empty parts are filtered
        // out. So PAID with no video shows one label, while PAID with DONE joins two labels with "
        // · ".
        val parts = listOf(
            payLabel,
            production.takeIf { paymentState != "AWAITING_PAYMENT" }.orEmpty()
        ).filter(String::isNotEmpty)
        return parts.joinToString(" · ")
    }

    fun summary(payment: JSONObject): String {
        val video = payment.optJSONObject("video") ?: return "视频制作"
        val title = text(video, "title").ifBlank { "视频制作" }
        val duration = video.optDouble("duration", 0.0)
        // opt prints the raw JSON value, so 15 shows as "15" rather than "15.0". A zero, negative
        // or non-numeric duration omits the suffix.
        return title + if (duration > 0.0) " · " + video.opt("duration") + "秒" else ""
    }

    fun deadline(payment: JSONObject): String {
        // Only awaiting-payment orders that have an expiry get a deadline line; every other order
        // gets an empty string.
        if (text(payment, "status") != "AWAITING_PAYMENT" || text(payment, "expiresAt").isBlank()) return ""
        return if (expired(payment)) {
            "付款已超时，正在核对并关闭订单。"
        } else {
            "请于 ${time(text(payment, "expiresAt"))} 前完成付款。"
        }
    }

    fun extraRefund(payment: JSONObject): String {
        val current = text(payment, "status")
        // When the order itself is in a refund state, its own label already says so, so no extra
        // line is added.
        if (current.startsWith("REFUND")) return ""
        val attempts = NativeProfessionalMarketingData.rows(payment.optJSONArray("attempts"))
        // The list order sets priority: if the attempts include both REFUNDED and REFUND_ABNORMAL,
        // the abnormal state is reported.
        val status = listOf("REFUND_ABNORMAL", "REFUND_PENDING", "REFUNDED").firstOrNull { target ->
            attempts.any { text(it, "status") == target }
        } ?: return ""
        return "额外付款：${label(status)}"
    }

    fun needsRefresh(payment: JSONObject): Boolean {
        val state = text(payment, "status")
        if (state in setOf("AWAITING_PAYMENT", "REFUND_PENDING", "REFUND_ABNORMAL")) return true
        val hasRefundAgain = NativeProfessionalMarketingData.rows(payment.optJSONArray("attempts")).any { attempt ->
            text(attempt, "status") in setOf("REFUND_PENDING", "REFUND_ABNORMAL")
        }
        if (hasRefundAgain) return true
        val production = payment.optJSONObject("video")?.let { text(it, "status") }.orEmpty()
        // A paid order keeps refreshing while its video status is non-empty and not terminal.
        return state == "PAID" && production.isNotBlank() && production !in finished
    }
}
