/*
 * Turns group-buying API responses into model objects, builds the list request path, and checks
 * user-entered amounts, shares and ticket drafts before they are sent. Every parser first passes
 * the raw JSON through unwrap, which accepts an object with or without a data envelope. Fields are
 * then read with lenient helpers that fall back to defaults instead of failing. Errors are raised
 * only for a non-object response, a missing project or preference object, or a project or
 * registration store without a positive id. The purchase check builds on validMoney,
 * sharesForAmount and validSellerShares in that order.
 */
package com.elvozo.app.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

/** Decoding, path building and input guards for group-buying. */
object NativeGroupBuyData {
    /**
     * The hall scope, or a store id of zero or below, leaves out the storeId parameter. For
     * example, scope "store" with id 7 gives "?scope=store&storeId=7", while scope "hall" with id
     * 7 gives only "?scope=hall".
     */
    fun listPath(scope: String, storeId: Long): String =
        "/api/business/group-buys?scope=$scope" + if (scope == "hall" || storeId <= 0L) "" else "&storeId=$storeId"

    /**
     * A missing groupBuys array yields an empty list rather than an error, and entries that fail
     * to parse are dropped by parseItems. When the server sends no total, the count of parsed
     * items is used, so three surviving items give a total of 3.
     */
    fun parseList(response: NativeHttpResponse): NativeGroupBuyList {
        val root = unwrap(response.json)
        val projects = root.optJSONArray("groupBuys")?.let(::parseItems).orEmpty()
        return NativeGroupBuyList(
            groupBuys = projects,
            total = root.optInt("total", projects.size),
            scope = root.optString("scope", "hall"),
            notice = root.optString("notice").ifBlank { DEFAULT_NOTICE },
            merchantStatus = root.optString("merchantStatus"),
            canCreate = root.optBoolean("canCreate", false),
        )
    }

    fun parseMerchants(response: NativeHttpResponse): List<NativeGroupBuyMerchant> {
        val array = unwrap(response.json).optJSONArray("merchants") ?: JSONArray()
        // Non-object entries and merchants whose id reads as zero or less are skipped, so the
        // result holds only merchants with a usable id.
        return (0 until array.length()).mapNotNull { index ->
            val object_ = array.optJSONObject(index) ?: return@mapNotNull null
            val id = object_.long("id")
            if (id <= 0L) null else NativeGroupBuyMerchant(
                id = id,
                displayName = object_.optString("displayName").ifBlank { "认证店主" },
                licenseNumber = object_.optString("licenseNumber"),
            )
        }
    }

    /**
     * Unlike the list parsers, a missing preference object is treated as a decode failure and
     * thrown as NativeApiException. Blank fields fall back to fixed defaults such as a 22:00 to
     * 08:00 quiet window.
     */
    fun parseNotificationPreference(response: NativeHttpResponse): NativeGroupBuyNotificationPreference {
        val object_ = unwrap(response.json).optJSONObject("preference")
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_GROUP_BUY_PREFERENCE", "合买通知接口缺少偏好设置")
            )
        return NativeGroupBuyNotificationPreference(
            mode = object_.optString("mode").ifBlank { "important" },
            mutedUntil = object_.optString("mutedUntil").takeIf { it != "null" }.orEmpty(),
            digestMode = object_.optString("digestMode").ifBlank { "daily" },
            quietStart = object_.optString("quietStart").ifBlank { "22:00" },
            quietEnd = object_.optString("quietEnd").ifBlank { "08:00" },
            soundEnabled = object_.optBoolean("soundEnabled", false),
            pushEnabled = object_.optBoolean("pushEnabled", true),
            promotionEnabled = object_.optBoolean("promotionEnabled", true),
        )
    }

    /**
     * A missing groupBuy object throws a decode error. parseItem is called without runCatching, so
     * a project or registration store with a non-positive id fails the whole detail call instead
     * of being skipped as in the list. Each optional array defaults to an empty list when absent.
     */
    fun parseDetail(response: NativeHttpResponse): NativeGroupBuyDetail {
        val root = unwrap(response.json)
        val project = root.optJSONObject("groupBuy")
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_GROUP_BUY_RESPONSE", "合买详情缺少合买项目")
            )
        return NativeGroupBuyDetail(
            groupBuy = parseItem(project),
            participants = root.optJSONArray("participants")?.let(::parseParticipants).orEmpty(),
            orders = root.optJSONArray("orders")?.let(::parseOrders).orEmpty(),
            alliance = root.optJSONArray("alliance")?.let(::parseAlliance).orEmpty(),
            ticketProofs = root.optJSONArray("ticketProofs")?.let(::parseTicketProofs).orEmpty(),
            ticketBatches = root.optJSONArray("ticketBatches")?.let(::parseTicketBatches).orEmpty(),
            events = root.optJSONArray("events")?.let(::parseEvents).orEmpty(),
            projects = root.optJSONArray("projects")?.let(::parseProjects).orEmpty(),
            notice = root.optString("notice").ifBlank { DEFAULT_NOTICE },
        )
    }

    /**
     * Returns null for non-finite, zero or negative input. The quotient must be exact to three
     * decimals: 25 / 2 gives 12.5, but 10 / 3 needs rounding, so UNNECESSARY throws and
     * runCatching turns that into null.
     */
    fun sharesForAmount(amount: Double, unitAmount: Double): Double? {
        if (!amount.isFinite() || !unitAmount.isFinite() || amount <= 0.0 || unitAmount <= 0.0) return null
        val value = runCatching {
            BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(unitAmount), 3, RoundingMode.UNNECESSARY).toDouble()
        }.getOrNull() ?: return null
        // The smallest value accepted is 0.001 shares, the finest step the three-decimal division
        // can represent.
        return value.takeIf { it >= 0.001 }
    }

    /**
     * BigDecimal.valueOf works from the double's decimal text, and stripTrailingZeros drops
     * padding. So 12.30 has scale 1 and passes, 12.345 has scale 3 and fails, and anything above
     * one million fails.
     */
    fun validMoney(value: Double): Boolean = value.isFinite() && value >= 0.0 && value <= 1_000_000.0 && BigDecimal.valueOf(value).stripTrailingZeros().scale() <= 2

    /**
     * Decides whether a purchase amount can be submitted for this item. Ledger-only items are
     * checked against the registration funds still available. Other items are checked against the
     * remaining amount, a minimum first purchase and, in share mode, a whole number of share
     * steps.
     */
    fun validPurchaseAmount(value: Double, item: NativeGroupBuyItem): Boolean {
        if (!validMoney(value) || value <= 0.0) return false
        if (item.ledgerOnly) {
            val available = item.fundingAvailable
            // A known availability of zero or less blocks every purchase. The 1e-6 tolerance
            // absorbs floating-point noise when the amount equals what is left.
            if (available != null && (available <= 0.0 || value > available + 1e-6)) return false
            // An amount below the minimum is still allowed when it exactly takes up what is left.
            // For example, with 30 available and a minimum of 40, 30 passes but 20 does not.
            val completesRemaining = available != null && kotlin.math.abs(value - available) < 1e-6
            return value >= item.minimumAmount || completesRemaining
        }
        if (value > item.remainingAmount + 1e-6) return false
        // The floor is the minimum amount in amount mode, otherwise one share step of money. For
        // example, a unit of 2 and a step of 1 give a floor of 2.
        val lastAmount = if (item.subscriptionMode == "amount") item.minimumAmount else item.unitAmount * item.shareStep
        // A smaller amount is accepted only when it equals the remaining amount, so a buyer can
        // always close out the last remainder.
        if (value < lastAmount - 1e-6 && kotlin.math.abs(value - item.remainingAmount) > 1e-6) return false
        if (item.subscriptionMode == "amount") return true
        // In share mode the amount must convert exactly to shares, and those shares must be a
        // whole number of steps within the remaining shares.
        val shares = sharesForAmount(value, item.unitAmount) ?: return false
        return validSellerShares(shares, item.shareStep, item.remainingShares)
    }

    /**
     * Rejects non-finite or non-positive shares or step, negative remaining, and shares above the
     * remaining count beyond a 1e-6 tolerance.
     */
    fun validSellerShares(shares: Double, step: Double, remaining: Double): Boolean {
        if (!shares.isFinite() || !step.isFinite() || !remaining.isFinite() || shares <= 0.0 || step <= 0.0 || remaining < 0.0 || shares > remaining + 1e-6) return false
        return runCatching {
            // The ratio is taken to six decimals and compared with its rounded whole value. For
            // example, 2.5 shares with a step of 0.5 gives 5.000000 and passes, while 0.25 with a
            // step of 0.1 gives 2.5 and fails. Any arithmetic exception counts as invalid.
            val value = BigDecimal.valueOf(shares).divide(BigDecimal.valueOf(step), 6, RoundingMode.HALF_UP)
            value.compareTo(value.setScale(0, RoundingMode.HALF_UP)) == 0
        }.getOrDefault(false)
    }


    /** A trimmed ticket reference must be 1..160 characters long. */
    fun validTicketReference(reference: String): Boolean {
        val length = reference.trim().length
        return length in 1..160
    }

    /** Returns the first validation error of a ticket-batch draft, or null when it is valid. */
    fun validateTicketDraft(
        referenceMode: String,
        batchLabel: String,
        referencePrefix: String,
        referenceStart: String,
        referenceEnd: String,
        referenceText: String,
        ticketCount: Int,
        multiple: Int,
        amount: Double,
        numberContent: String,
        caption: String,
        imageCount: Int,
        verified: Boolean,
    ): String? {
        // Checks run in a fixed order and the first failure is returned, so the user sees one
        // message at a time.
        if (referenceMode !in setOf("prefix", "list", "batch")) return "请选择有效的流水录入方式"
        if (batchLabel.trim().length > 120) return "批次名称不能超过 120 个字符"
        if (referenceMode == "prefix") {
            if (referencePrefix.trim().isEmpty() || referenceStart.trim().isEmpty() || referenceEnd.trim().isEmpty()) {
                return "连续范围需要填写前缀、起号和止号"
            }
            // Start and end must be non-negative whole numbers with end at or after start. Both
            // ends are counted, so 100 to 199 registers 100 tickets.
            val start = referenceStart.trim().toLongOrNull()
            val end = referenceEnd.trim().toLongOrNull()
            if (start == null || end == null || start < 0L || end < start) return "起号和止号必须是有效的数字范围"
            if (end - start + 1L > 10_000L) return "连续流水最多登记 10000 张"
        }
        if (referenceMode == "list" && referenceText.trim().isEmpty()) return "请粘贴至少一条流水号"
        // The length limit on referenceText applies in every mode, not only list mode.
        if (referenceText.length > 12_000) return "流水号明细不能超过 12000 个字符"
        // In prefix mode the ticket count comes from the number range, so the count field is
        // checked only for the other modes.
        if (referenceMode != "prefix" && ticketCount !in 1..100_000) return "本批票数需在 1–100000 之间"
        if (multiple !in 1..100_000) return "票面倍数需在 1–100000 之间"
        if (!amount.isFinite() || amount < 0.0 || amount > 1_000_000_000.0) return "本批金额需在 0–1000000000 元之间"
        if (numberContent.length > 12_000) return "结构化票面号码不能超过 12000 个字符"
        if (caption.trim().length > 500) return "票据说明不能超过 500 个字符"
        // At least one image and the user's explicit confirmation are required before the draft is
        // considered valid.
        if (imageCount <= 0) return "请至少选择一张实体票据图片"
        if (!verified) return "请确认实体票、图片与合买方案一致"
        return null
    }

    /** Requires finite, non-negative amounts, tax not above the prize, and non-blank result detail text. */
    fun validSettlementInput(prizeAmount: Double, taxAmount: Double, resultDetail: String): Boolean =
        prizeAmount.isFinite() && taxAmount.isFinite() &&
            prizeAmount >= 0.0 && taxAmount >= 0.0 && taxAmount <= prizeAmount &&
            prizeAmount <= 1_000_000_000.0 && resultDetail.trim().isNotEmpty()

    /**
     * A malformed project is dropped instead of failing the whole list. That covers a non-object
     * entry, a non-positive id, and a bad registration store.
     */
    private fun parseItems(array: JSONArray): List<NativeGroupBuyItem> =
        (0 until array.length()).mapNotNull { index ->
            val object_ = array.optJSONObject(index) ?: return@mapNotNull null
            runCatching { parseItem(object_) }.getOrNull()
        }

    /**
     * Builds one project from lenient reads: missing numbers become 0 and most strings fall back
     * to a default or empty text. The cutoff time prefers applicationCutoffAt over cutoffAt.
     * Nullable amounts stay null when the key is missing or JSON null, so callers can tell unknown
     * from zero.
     */
    private fun parseItem(object_: JSONObject): NativeGroupBuyItem {
        val id = object_.long("id")
        require(id > 0L) { "合买项目缺少编号" }
        // Non-positive shareStep and minimumAmount fall back to 0.001 and 0.01, and
        // reservationMinutes is raised to at least 1. These floors keep the purchase checks from
        // dividing by or comparing against zero.
        return NativeGroupBuyItem(
            id = id,
            organizerId = object_.long("organizerId"),
            storeId = object_.long("storeId"),
            canSell = object_.optBoolean("canSell", false),
            title = object_.optString("title").ifBlank { "未命名合买" },
            lottery = object_.optString("lottery"),
            lotteryName = object_.optString("lotteryName"),
            buyType = object_.optString("buyType", "customer"),
            visibilityMode = object_.optString("visibilityMode", "public"),
            viewerScope = object_.optString("viewerScope"),
            sharePermission = object_.optString("sharePermission", "owner_confirmed"),
            shareEditorScope = object_.optString("shareEditorScope"),
            issue = object_.optString("issue"),
            playName = object_.optString("playName").ifBlank { "方案" },
            status = object_.optString("status"),
            totalAmount = object_.number("totalAmount"),
            unitAmount = object_.number("unitAmount"),
            totalShares = object_.number("totalShares"),
            organizerShares = object_.number("organizerShares"),
            guaranteedShares = object_.number("guaranteedShares"),
            remainingShares = object_.number("remainingShares"),
            soldShares = object_.number("soldShares"),
            shareStep = object_.number("shareStep").takeIf { it > 0.0 } ?: 0.001,
            reservationMinutes = object_.optInt("reservationMinutes", 10).coerceAtLeast(1),
            cutoffAt = object_.optString("applicationCutoffAt").ifBlank { object_.optString("cutoffAt") },
            applicationCutoffAt = object_.optString("applicationCutoffAt"),
            confirmationCutoffAt = object_.optString("confirmationCutoffAt"),
            plannedTicketAt = object_.optString("plannedTicketAt"),
            drawAt = object_.optString("drawAt"),
            unsoldRule = object_.optString("unsoldRule", "organizer_hold"),
            participantVisibility = object_.optString("participantVisibility", "confirmed_members"),
            commissionMode = object_.optString("commissionMode", "sales_percent"),
            commissionValue = object_.number("commissionValue"),
            organizerHoldShares = object_.number("organizerHoldShares"),
            autoSettlementStatus = object_.optString("autoSettlementStatus"),
            canParticipate = object_.optBoolean("canParticipate", false),
            canManage = object_.optBoolean("canManage", false),
            organizerName = object_.optString("organizerName"),
            storeName = object_.optString("storeName"),
            ticketReference = object_.optString("ticketReference"),
            ticketPendingVisibility = object_.optString("ticketPendingVisibility").ifBlank { "hidden" },
            ticketPublicAt = if (object_.isNull("ticketPublicAt")) "" else object_.optString("ticketPublicAt"),
            resultDetail = object_.optString("resultDetail"),
            subscriptionMode = object_.optString("subscriptionMode", "shares"),
            minimumAmount = object_.number("minimumAmount").takeIf { it > 0.0 } ?: 0.01,
            availableAmount = if (object_.has("remainingAmount") && !object_.isNull("remainingAmount")) object_.number("remainingAmount") else null,
            confirmedAmount = if (object_.has("soldAmount") && !object_.isNull("soldAmount")) object_.number("soldAmount") else null,
            pendingAmount = object_.number("pendingAmount"),
            participantCount = object_.optInt("participantCount", 0),
            description = object_.optString("description"),
            fundingTargetAmount = if (object_.has("fundingTargetAmount") && !object_.isNull("fundingTargetAmount"))
                object_.number("fundingTargetAmount") else null,
            remainingFundingAmount = if (object_.has("remainingFundingAmount") && !object_.isNull("remainingFundingAmount"))
                object_.number("remainingFundingAmount") else null,
            registrationAvailableAmount = if (
                object_.has("registrationAvailableAmount") && !object_.isNull("registrationAvailableAmount")
            ) object_.number("registrationAvailableAmount") else null,
            canRequestAlliance = object_.optBoolean("canRequestAlliance", false),
            allianceMembershipStatus = object_.optString("allianceMembershipStatus"),
            registrationStores = object_.optJSONArray("registrationStores")?.let { stores ->
                (0 until stores.length()).map { index ->
                    val store = stores.getJSONObject(index)
                    // getJSONObject throws on a non-object entry, and require throws on a store id
                    // of zero or less. Either way the whole project is rejected instead of only
                    // the store.
                    val storeId = store.long("id")
                    require(storeId > 0L) { "登记门店缺少实际编号" }
                    NativeGroupBuyRegistrationStore(
                        id = storeId,
                        name = store.optString("name"),
                        canConfirmMoney = store.optBoolean("canConfirmMoney"),
                        canUseCustomCustomer = store.optBoolean("canUseCustomCustomer"),
                    )
                }
            }.orEmpty(),
        )
    }

    /**
     * Participants, orders, alliance members and ticket proofs keep entries whose id reads as 0.
     * Only non-object entries are skipped.
     */
    private fun parseParticipants(array: JSONArray): List<NativeGroupBuyParticipant> =
        (0 until array.length()).mapNotNull { index ->
            val object_ = array.optJSONObject(index) ?: return@mapNotNull null
            NativeGroupBuyParticipant(
                id = object_.long("id"),
                displayName = object_.optString("displayName").ifBlank { "参与人" },
                shares = object_.number("shares"),
                amount = object_.number("amount"),
                status = object_.optString("status"),
                paymentStatus = object_.optString("paymentStatus"),
                createdAt = object_.optString("createdAt"),
                pendingAmount = object_.number("pendingAmount"),
            )
        }

    private fun parseOrders(array: JSONArray): List<NativeGroupBuyOrder> =
        (0 until array.length()).mapNotNull { index ->
            val order = array.optJSONObject(index) ?: return@mapNotNull null
            // The display name falls back from displayName to participantLabel, then to a fixed
            // label.
            NativeGroupBuyOrder(
                id = order.long("id"),
                userId = order.long("userId"),
                displayName = order.optString("displayName").ifBlank { order.optString("participantLabel").ifBlank { "客户" } },
                shares = order.number("shares"),
                amount = order.number("amount"),
                status = order.optString("status"),
                paymentStatus = order.optString("paymentStatus"),
                note = order.optString("note"),
                createdAt = order.optString("createdAt"),
                canConfirm = order.optBoolean("canConfirm"),
                canReject = order.optBoolean("canReject"),
                canCancel = order.optBoolean("canCancel"),
            )
        }

    private fun parseAlliance(array: JSONArray): List<NativeGroupBuyAllianceMember> =
        (0 until array.length()).mapNotNull { index ->
            val member = array.optJSONObject(index) ?: return@mapNotNull null
            NativeGroupBuyAllianceMember(
                userId = member.long("userId"),
                displayName = member.optString("displayName").ifBlank { "联盟成员" },
                memberRole = member.optString("memberRole"),
                status = member.optString("status"),
                commissionRatio = member.number("commissionRatio"),
                commissionAmount = member.number("commissionAmount"),
                createdAt = member.optString("createdAt"),
            )
        }

    private fun parseTicketProofs(array: JSONArray): List<NativeGroupBuyTicketProof> =
        (0 until array.length()).mapNotNull { index ->
            val proof = array.optJSONObject(index) ?: return@mapNotNull null
            NativeGroupBuyTicketProof(
                id = proof.long("id"),
                caption = proof.optString("caption").ifBlank { "票据凭证" },
                batchId = proof.long("batchId"),
                createdAt = proof.optString("createdAt"),
                imageUrl = proof.optString("imageUrl"),
            )
        }

    private fun parseTicketBatches(array: JSONArray): List<NativeGroupBuyTicketBatch> =
        (0 until array.length()).mapNotNull { index ->
            val batch = array.optJSONObject(index) ?: return@mapNotNull null
            val id = batch.long("id")
            // Batches without a positive id are dropped, unlike the other detail lists.
            if (id <= 0L) return@mapNotNull null
            NativeGroupBuyTicketBatch(
                id = id,
                proofId = batch.long("proofId"),
                batchLabel = batch.optString("batchLabel"),
                referenceMode = batch.optString("referenceMode"),
                referencePrefix = batch.optString("referencePrefix"),
                referenceStart = batch.optString("referenceStart"),
                referenceEnd = batch.optString("referenceEnd"),
                referenceText = batch.optString("referenceText"),
                compressedReference = batch.optString("compressedReference"),
                ticketCount = batch.number("ticketCount").toInt().coerceAtLeast(0),
                lottery = batch.optString("lottery"),
                issue = batch.optString("issue"),
                playName = batch.optString("playName"),
                numberContent = batch.optString("numberContent"),
                selectionRules = batch.optString("selectionRules"),
                multiple = batch.number("multiple").toInt().coerceAtLeast(1),
                amount = batch.number("amount"),
                recognitionStatus = batch.optString("recognitionStatus"),
                verificationStatus = batch.optString("verificationStatus"),
                detectedPrizeAmount = batch.number("detectedPrizeAmount"),
                createdAt = batch.optString("createdAt"),
            )
        }

    private fun parseEvents(array: JSONArray): List<NativeGroupBuyEvent> =
        (0 until array.length()).mapNotNull { index ->
            val event = array.optJSONObject(index) ?: return@mapNotNull null
            // eventType wins when non-blank. Otherwise type is used, and the fixed default applies
            // only when type is absent. The actor name follows the same pattern.
            NativeGroupBuyEvent(
                eventType = event.optString("eventType").ifBlank { event.optString("type", "状态更新") },
                createdAt = event.optString("createdAt"),
                actorName = event.optString("actorName").ifBlank { event.optString("actor", "系统") },
            )
        }

    private fun parseProjects(array: JSONArray): List<NativeGroupBuyProject> =
        (0 until array.length()).mapNotNull { index ->
            val project = array.optJSONObject(index) ?: return@mapNotNull null
            // betCount and multiple are truncated toward zero from the parsed number and are not
            // clamped. ticketCount is clamped to at least 0.
            NativeGroupBuyProject(
                id = project.long("id"),
                lottery = project.optString("lottery"),
                lotteryName = project.optString("lotteryName"),
                issue = project.optString("issue"),
                playName = project.optString("playName").ifBlank { "组合投注" },
                betType = project.optString("betType"),
                numberContent = project.optString("numberContent"),
                betCount = project.number("betCount").toInt(),
                multiple = project.number("multiple").toInt(),
                budgetAmount = project.number("budgetAmount"),
                actualAmount = project.number("actualAmount"),
                ticketCount = project.number("ticketCount").toInt().coerceAtLeast(0),
                selectionRules = project.optString("selectionRules"),
                detectedResult = project.optString("detectedResult"),
                detectedPrizeAmount = project.number("detectedPrizeAmount"),
                resultStatus = project.optString("resultStatus"),
                status = project.optString("status"),
            )
        }

    /**
     * A non-object response throws a decode error. When a data object is present it is returned,
     * otherwise the top-level object itself, so both wrapped and bare responses parse the same
     * way.
     */
    fun unwrap(value: Any?): JSONObject {
        val object_ = value as? JSONObject ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "INVALID_GROUP_BUY_RESPONSE", "合买接口响应格式错误")
        )
        return object_.optJSONObject("data") ?: object_
    }

    /**
     * Accepts a JSON number, truncated toward zero so 12.9 becomes 12, or a numeric string.
     * Anything else, including "12.5" as text, becomes 0.
     */
    private fun JSONObject.long(key: String): Long = when (val raw = opt(key)) {
        is Number -> raw.toLong(); is String -> raw.toLongOrNull() ?: 0L; else -> 0L
    }

    /**
     * Accepts a JSON number or a numeric string. Missing keys, JSON null and unparsable text all
     * become 0.0, so callers cannot tell absent from zero.
     */
    private fun JSONObject.number(key: String): Double = when (val raw = opt(key)) {
        is Number -> raw.toDouble(); is String -> raw.toDoubleOrNull() ?: 0.0; else -> 0.0
    }

    /**
     * Used by both parseList and parseDetail whenever the server's notice is blank.
     */
    const val DEFAULT_NOTICE = "本系统不代收款、不托管、不提现；页面认购记录是份额确认凭证，不代表平台已代购彩票。"
}
