/*
 * Decodes promotion reward API responses into typed models and provides formatting and checks for
 * the withdrawal flow. Each public parser that takes a response goes through parsePayload, which
 * requires the body to be a JSON object. payload then unwraps an optional "data" envelope before
 * the parser for that shape runs. Required fields go through the required* helpers, which throw a
 * DECODE NativeApiException whose message gives a path-like context, while optional text fields
 * fall back to empty strings. The other helpers keep no state: money and amountCents convert
 * between cents and 元 strings, and withdrawBlockedReason, amountError and dailyLimitUsed decide
 * whether a withdrawal may be requested.
 */
package com.elvozo.app.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONObject

/**
 * A singleton with no mutable state. Every member depends only on its arguments, except the
 * defaults of requestId.
 */
object NativePromotionData {
    /**
     * The response overload rejects bodies that are not JSON objects first. The JSONObject
     * overload below accepts an already-parsed root, with or without a data envelope.
     */
    fun parseSummary(response: NativeHttpResponse): NativePromotionSummary = parsePayload(response, "推广奖励总览") { root ->
        parseSummary(root)
    }

    fun parseSummary(root: JSONObject): NativePromotionSummary = parseSummaryPayload(payload(root))

    /**
     * points, cash, identity and rules must all be objects, and rules.tiers must be an array, or
     * parsing fails. perInvite is the only number here that may be absent, and it then defaults to
     * 0.
     */
    private fun parseSummaryPayload(data: JSONObject): NativePromotionSummary {
        val context = "推广奖励总览"
        val point = requiredObject(data, "points", context)
        val cash = requiredObject(data, "cash", context)
        val identity = requiredObject(data, "identity", context)
        val rules = requiredObject(data, "rules", context)
        val tiers = rules.optJSONArray("tiers") ?: throw invalid("$context.rules 缺少 tiers")
        return NativePromotionSummary(
            points = NativePromotionPoints(
                balance = requiredLong(point, "balance", "$context.points"),
                perInvite = optionalLong(point, "perInvite", 0L),
                invitedCount = requiredLong(point, "invitedCount", "$context.points"),
            ),
            cash = NativePromotionCash(
                availableCents = requiredLong(cash, "availableCents", "$context.cash"),
                pendingCents = requiredLong(cash, "pendingCents", "$context.cash"),
                withdrawingCents = requiredLong(cash, "withdrawingCents", "$context.cash"),
                totalEarnedCents = requiredLong(cash, "totalEarnedCents", "$context.cash"),
                totalPaidCents = requiredLong(cash, "totalPaidCents", "$context.cash"),
                minWithdrawCents = requiredLong(cash, "minWithdrawCents", "$context.cash"),
                maxWithdrawCents = requiredLong(cash, "maxWithdrawCents", "$context.cash"),
                dailyLimit = requiredInt(cash, "dailyLimit", "$context.cash"),
            ),
            identity = parseIdentity(identity, context),
            rules = NativePromotionRules(
                tiers = (0 until tiers.length()).map { index ->
                    val item = tiers.optJSONObject(index)
                        ?: throw invalid("$context.rules.tiers[$index] 格式错误")
                    // When key is absent or blank it falls back to its position, so an unnamed
                    // tiers[2] becomes "tier_2".
                    NativePromotionTier(
                        key = item.optString("key").ifBlank { "tier_$index" },
                        minCents = requiredLong(item, "minCents", "$context.rules.tiers[$index]"),
                        maxCents = if (item.has("maxCents") && !item.isNull("maxCents")) {
                            requiredLong(item, "maxCents", "$context.rules.tiers[$index]")
                        } else {
                            null
                        },
                        commissionCents = requiredLong(item, "commissionCents", "$context.rules.tiers[$index]"),
                    )
                },
                holdDays = requiredInt(rules, "holdDays", "$context.rules"),
                taxNote = requiredString(rules, "taxNote", "$context.rules"),
                level = requiredInt(rules, "level", "$context.rules"),
            ),
        )
    }

    /**
     * The identity object may arrive on its own. It is parsed with the same field rules as
     * summary.identity, but with this context label.
     */
    fun parsePayoutAccount(response: NativeHttpResponse): NativePromotionIdentity = parsePayload(
        response,
        "实名收款账户",
    ) { root ->
        parseIdentity(payload(root), "实名收款账户")
    }

    fun parseInvitation(response: NativeHttpResponse): NativePromotionInvitation = parsePayload(response, "邀请信息") { root ->
        val data = payload(root)
        NativePromotionInvitation(
            code = requiredString(data, "code", "邀请信息", allowBlank = true),
            link = requiredString(data, "link", "邀请信息", allowBlank = true),
        )
    }

    fun parseRecords(response: NativeHttpResponse): NativePromotionRecords = parsePayload(response, "推广记录") { root ->
        parseRecordsPayload(payload(root))
    }

    fun parseRecords(root: JSONObject): NativePromotionRecords = parseRecordsPayload(payload(root))

    /**
     * Both arrays are required, even when empty. Defaults: page is 1, size is the longer array's
     * length and each total is its array's length. For example, 3 accruals and 5 payouts with no
     * size give size 5.
     */
    private fun parseRecordsPayload(data: JSONObject): NativePromotionRecords {
        val context = "推广记录"
        val accruals = data.optJSONArray("accruals") ?: throw invalid("$context 缺少 accruals")
        val payouts = data.optJSONArray("payouts") ?: throw invalid("$context 缺少 payouts")
        return NativePromotionRecords(
            page = data.optInt("page", 1),
            size = data.optInt("size", maxOf(accruals.length(), payouts.length())),
            accrualTotal = optionalLong(data, "accrualTotal", accruals.length().toLong()),
            payoutTotal = optionalLong(data, "payoutTotal", payouts.length().toLong()),
            accruals = (0 until accruals.length()).map { index ->
                val item = accruals.optJSONObject(index)
                    ?: throw invalid("$context.accruals[$index] 格式错误")
                // The row index is passed down so that a failure names the element that caused it.
                parseAccrual(item, index)
            },
            payouts = (0 until payouts.length()).map { index ->
                val item = payouts.optJSONObject(index)
                    ?: throw invalid("$context.payouts[$index] 格式错误")
                // parsePayout builds its own error context, so errors from these rows read
                // 提现记录.items[index].
                parsePayout(item, index)
            },
        )
    }

    fun parsePayouts(response: NativeHttpResponse): NativePromotionPayoutPage = parsePayload(response, "提现记录") { root ->
        parsePayoutsPayload(payload(root))
    }

    fun parsePayouts(root: JSONObject): NativePromotionPayoutPage = parsePayoutsPayload(payload(root))

    /**
     * hasMore defaults to false, so a response without it ends paging after this page.
     */
    private fun parsePayoutsPayload(data: JSONObject): NativePromotionPayoutPage {
        val context = "提现记录"
        val items = data.optJSONArray("items") ?: throw invalid("$context 缺少 items")
        return NativePromotionPayoutPage(
            page = data.optInt("page", 1),
            size = data.optInt("size", items.length()),
            total = optionalLong(data, "total", items.length().toLong()),
            hasMore = data.optBoolean("hasMore", false),
            items = (0 until items.length()).map { index ->
                val item = items.optJSONObject(index)
                    ?: throw invalid("$context.items[$index] 格式错误")
                parsePayout(item, index)
            },
        )
    }

    /**
     * A single withdrawal result is parsed as a payout row at index 0, so its errors read
     * 提现记录.items[0].
     */
    fun parsePayout(response: NativeHttpResponse): NativePromotionPayout = parsePayload(response, "提现申请结果") { root ->
        parsePayout(payload(root), 0)
    }

    /**
     * id, the amounts and a non-blank status are required, and sourceType must be present but may
     * be blank. tierKey and the timestamps default to empty strings.
     */
    private fun parseAccrual(row: JSONObject, index: Int): NativePromotionAccrual {
        val context = "推广记录.accruals[$index]"
        return NativePromotionAccrual(
            id = requiredLong(row, "id", context),
            sourceType = requiredString(row, "sourceType", context, allowBlank = true),
            baseAmountCents = requiredLong(row, "baseAmountCents", context),
            tierKey = row.optString("tierKey"),
            commissionCents = requiredLong(row, "commissionCents", context),
            status = requiredString(row, "status", context),
            holdUntil = row.optString("holdUntil"),
            availableAt = row.optString("availableAt"),
            reversedAt = row.optString("reversedAt"),
            reverseReason = row.optString("reverseReason"),
            createdAt = row.optString("createdAt"),
        )
    }

    private fun parsePayout(row: JSONObject, index: Int): NativePromotionPayout {
        val context = "提现记录.items[$index]"
        return NativePromotionPayout(
            id = requiredLong(row, "id", context),
            grossCents = requiredLong(row, "grossCents", context),
            taxCents = requiredLong(row, "taxCents", context),
            netCents = requiredLong(row, "netCents", context),
            status = requiredString(row, "status", context),
            requestedAt = row.optString("requestedAt"),
            paidAt = row.optString("paidAt"),
            outBizNo = row.optString("outBizNo"),
            alipayOrderId = row.optString("alipayOrderId"),
            alipayMasked = row.optString("alipayMasked"),
            alipayRealName = row.optString("alipayRealName"),
            taxMonth = row.optString("taxMonth"),
            failCode = row.optString("failCode"),
            failReason = row.optString("failReason"),
        )
    }

    /**
     * realName prefers the unmasked value, then realNameMasked, then an empty string.
     */
    private fun parseIdentity(row: JSONObject, context: String): NativePromotionIdentity {
        return NativePromotionIdentity(
            filled = requiredBoolean(row, "filled", context),
            verified = requiredBoolean(row, "verified", context),
            status = requiredString(row, "status", context),
            realName = row.optString("realName").ifBlank { row.optString("realNameMasked") },
            idNumberMasked = row.optString("idNumberMasked"),
            alipayMasked = row.optString("alipayMasked"),
        )
    }

    /**
     * Known codes map to labels. An unknown non-blank code is shown as it is, and a blank one
     * becomes 状态未知.
     */
    fun statusLabel(status: String): String = STATUS_LABELS[status] ?: status.ifBlank { "状态未知" }

    /**
     * movePointLeft(2) from scale 0 already gives scale 2, so no rounding happens. For example,
     * 12345 gives "123.45", 100 gives "1.00" and -5 gives "-0.05".
     */
    fun money(cents: Long): String = BigDecimal.valueOf(cents)
        .movePointLeft(2)
        .setScale(2, RoundingMode.HALF_UP)
        .toPlainString()

    fun amountCents(input: String): Long? {
        val normalized = input.trim()
        // Only unsigned input with 1–9 integer digits and at most two decimals passes, so "-1",
        // "1e3" or "1.234" return null. The largest input, "999999999.99", is 99999999999 cents,
        // well inside Long.
        if (!normalized.matches(Regex("""\d{1,9}(\.\d{1,2})?"""))) return null
        return try {
            // "12.3" becomes 1230. Because the regex allows at most two decimals, scaling to 0
            // never needs rounding.
            BigDecimal(normalized)
                .movePointRight(2)
                .setScale(0, RoundingMode.UNNECESSARY)
                .longValueExact()
        } catch (_: ArithmeticException) {
            null
        } catch (_: NumberFormatException) {
            null
        }
    }

    /**
     * tierLabel(10000, 50000) gives "100.00–500.00 元", and tierLabel(10000, null) gives "≥ 100.00
     * 元".
     */
    fun tierLabel(minCents: Long, maxCents: Long?): String {
        val min = money(minCents)
        return if (maxCents == null) "≥ $min 元" else "$min–${money(maxCents)} 元"
    }

    /**
     * The checks run in order: an unverified identity wins over the daily limit, which wins over
     * the balance. A dailyLimit of 0 or less blocks even when dailyUsed is false. null means
     * withdrawal is allowed.
     */
    fun withdrawBlockedReason(
        summary: NativePromotionSummary,
        dailyUsed: Boolean,
    ): String? {
        val cash = summary.cash
        return when {
            !summary.identity.verified -> "请先完成实名与支付宝收款账户"
            dailyUsed || cash.dailyLimit <= 0 -> "今天已申请过提现，请明天再试"
            cash.availableCents < cash.minWithdrawCents -> "当前可提 ${money(cash.availableCents)} 元，未达到最低提现 ${money(cash.minWithdrawCents)} 元"
            else -> null
        }
    }

    /**
     * Checks in order: format, non-positive, below minimum, above the per-request maximum, above
     * the balance. With min 1000, max 500000 and available 3000, "20" (2000 cents) passes, while
     * "50" (5000 cents) fails the balance check.
     */
    fun amountError(input: String, cash: NativePromotionCash): String? {
        val cents = amountCents(input) ?: return "请输入正确的提现金额（最多两位小数）"
        return when {
            cents <= 0L -> "请输入正确的提现金额"
            cents < cash.minWithdrawCents -> "最低提现 ${money(cash.minWithdrawCents)} 元"
            cents > cash.maxWithdrawCents -> "单次提现不能超过 ${money(cash.maxWithdrawCents)} 元"
            cents > cash.availableCents -> "可提现余额不足，当前可提 ${money(cash.availableCents)} 元"
            else -> null
        }
    }

    /**
     * Compares the first 10 characters of requestedAt with the caller's date string, so both must
     * start with the same yyyy-MM-dd form. Failed payouts are ignored, so a failed request today
     * still leaves the day's withdrawal open.
     */
    fun dailyLimitUsed(payouts: List<NativePromotionPayout>, todayIsoDate: String): Boolean =
        payouts.any { payout ->
            payout.status != "failed" && payout.requestedAt.take(10) == todayIsoDate
        }

    /**
     * For "failed", a payee-specific hint from failureHint comes first, else a generic message
     * with the server's reason. "unknown" gets a pending-check notice, and every other status
     * gives null.
     */
    fun payoutProblem(payout: NativePromotionPayout): String? = when (payout.status) {
        "failed" -> failureHint(payout.failCode, payout.failReason)
            ?: "上次提现失败：${payout.failReason.ifBlank { "支付宝未返回具体原因" }}"
        "unknown" -> "提现结果待核实：平台会继续向支付宝查询，不会重复打款。"
        else -> null
    }

    /**
     * A payee error is flagged when failCode equals PAYEE_NOT_EXIST, ignoring case, or when the
     * reason mentions 收款账号 or 姓名. Any other failure returns null, so payoutProblem falls back to
     * its generic text.
     */
    fun failureHint(failCode: String, failReason: String): String? {
        if (failCode.isBlank() && failReason.isBlank()) return null
        val isPayeeError = failCode.equals("PAYEE_NOT_EXIST", ignoreCase = true) ||
            Regex("收款账号|姓名").containsMatchIn(failReason)
        if (!isPayeeError) return null
        return "支付宝账号或实名不一致，请更新支付宝账号后重试"
    }

    /**
     * Keeps only letters and digits of seed, lowercased, and takes the first 16. A seed with fewer
     * than 8 of them makes require throw IllegalArgumentException. timestamp 1000 with seed
     * "AB-CD-EF-GH-12" gives "android-promo-1000-abcdefgh12".
     */
    fun requestId(
        timestamp: Long = System.currentTimeMillis(),
        seed: String = UUID.randomUUID().toString(),
    ): String {
        val normalizedRandom = seed.filter(Char::isLetterOrDigit).lowercase().take(16)
        require(normalizedRandom.length >= 8) { "提现请求编号随机部分过短" }
        return "android-promo-$timestamp-$normalizedRandom"
    }

    /**
     * Merges accruals, as positive commission, and payouts, as negative gross amounts, into one
     * list. Sorting is stable, so rows with identical times keep accruals ahead of payouts.
     */
    fun cashRows(records: NativePromotionRecords): List<NativePromotionCashRow> {
        val rows = mutableListOf<NativePromotionCashRow>()
        records.accruals.forEach { accrual ->
            rows += NativePromotionCashRow(
                accrual.createdAt,
                if (accrual.tierKey.isBlank()) "奖励计提" else "奖励计提 · ${accrual.tierKey}",
                accrual.commissionCents,
                accrual.status,
            )
        }
        records.payouts.forEach { payout ->
            rows += NativePromotionCashRow(
                payout.requestedAt,
                "提现申请",
                -payout.grossCents,
                payout.status,
            )
        }
        // Newest day first, then newest timestamp within the day
        return rows.sortedWith(compareByDescending<NativePromotionCashRow> { it.time.take(10) }.thenByDescending { it.time })
    }

    /**
     * A "data" object is used when present. Otherwise the root itself is the payload, so enveloped
     * and bare responses both decode.
     */
    private fun payload(root: JSONObject): JSONObject = root.optJSONObject("data") ?: root

    /**
     * A body that is not a JSON object, such as an array or null, throws with the HTTP status in
     * the message before parse runs.
     */
    private inline fun <T> parsePayload(
        response: NativeHttpResponse,
        context: String,
        parse: (JSONObject) -> T,
    ): T = parse(response.json as? JSONObject ?: throw invalid("${context}响应不是 JSON 对象（HTTP ${response.status}）"))

    private fun requiredObject(parent: JSONObject, key: String, context: String): JSONObject =
        parent.optJSONObject(key) ?: throw invalid("${context}缺少 $key")

    /**
     * A missing key and an explicit null both report 缺少. Any failure of getLong to convert the
     * value becomes a DECODE error that names the field.
     */
    private fun requiredLong(parent: JSONObject, key: String, context: String): Long {
        if (!parent.has(key) || parent.isNull(key)) throw invalid("${context}缺少 $key")
        return try {
            parent.getLong(key)
        } catch (_: Exception) {
            throw invalid("$context.$key 必须是整数（分）")
        }
    }

    /**
     * Unlike requiredLong, a value that cannot be converted quietly yields default through
     * optLong.
     */
    private fun optionalLong(parent: JSONObject, key: String, default: Long): Long =
        if (!parent.has(key) || parent.isNull(key)) default else parent.optLong(key, default)

    private fun requiredInt(parent: JSONObject, key: String, context: String): Int {
        if (!parent.has(key) || parent.isNull(key)) throw invalid("${context}缺少 $key")
        return try {
            parent.getInt(key)
        } catch (_: Exception) {
            throw invalid("$context.$key 必须是整数")
        }
    }

    private fun requiredBoolean(parent: JSONObject, key: String, context: String): Boolean {
        if (!parent.has(key) || parent.isNull(key)) throw invalid("${context}缺少 $key")
        return try {
            parent.getBoolean(key)
        } catch (_: Exception) {
            throw invalid("$context.$key 必须是布尔值")
        }
    }

    /**
     * A present but null value counts as missing. optString turns non-string values into their
     * text form, and blank text is rejected unless allowBlank is set.
     */
    private fun requiredString(
        parent: JSONObject,
        key: String,
        context: String,
        allowBlank: Boolean = false,
    ): String {
        if (!parent.has(key) || parent.isNull(key)) throw invalid("${context}缺少 $key")
        val value = parent.optString(key)
        if (!allowBlank && value.isBlank()) throw invalid("$context.$key 不能为空")
        return value
    }

    /**
     * Every decode failure in this object shares the kind DECODE and the code
     * INVALID_PROMOTION_RESPONSE; only the message tells them apart.
     */
    private fun invalid(message: String): NativeApiException = NativeApiException(
        NativeErrorState(NativeErrorKind.DECODE, "INVALID_PROMOTION_RESPONSE", message)
    )

    /**
     * One table covers both accrual statuses and payout statuses, so statusLabel serves both kinds
     * of row.
     */
    private val STATUS_LABELS = mapOf(
        "pending" to "冻结中",
        "available" to "可提现",
        "withdrawing" to "提现中",
        "paid" to "已支付",
        "reversed" to "已冲正",
        "frozen" to "已冻结",
        "created" to "待打款",
        "transferring" to "打款中",
        "success" to "已到账",
        "failed" to "失败",
        "unknown" to "待核实",
    )
}
