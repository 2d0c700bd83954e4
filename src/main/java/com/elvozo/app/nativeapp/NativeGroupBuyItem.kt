/*
 * Holds one group-buy record: lottery, share, timing and permission fields, plus amounts and
 * display labels derived from them. Each amount uses the server-supplied value when present and
 * otherwise multiplies a share count by unitAmount. In ledger mode, funding availability is built
 * on soldAmount, and statusLabel depends on fundingClosed.
 */
package com.elvozo.app.nativeapp

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class NativeGroupBuyItem(
    val id: Long,
    val organizerId: Long,
    val storeId: Long,
    val canSell: Boolean,
    val title: String,
    val lottery: String,
    val lotteryName: String,
    val buyType: String,
    val visibilityMode: String,
    val viewerScope: String,
    val sharePermission: String,
    val shareEditorScope: String,
    val issue: String,
    val playName: String,
    val status: String,
    val totalAmount: Double,
    val unitAmount: Double,
    val totalShares: Double,
    val organizerShares: Double,
    val guaranteedShares: Double,
    val remainingShares: Double,
    val soldShares: Double,
    val shareStep: Double,
    val reservationMinutes: Int,
    val cutoffAt: String,
    val applicationCutoffAt: String,
    val confirmationCutoffAt: String,
    val plannedTicketAt: String,
    val drawAt: String,
    val unsoldRule: String,
    val participantVisibility: String,
    val commissionMode: String,
    val commissionValue: Double,
    val organizerHoldShares: Double,
    val autoSettlementStatus: String,
    val canParticipate: Boolean,
    val canManage: Boolean,
    val organizerName: String,
    val storeName: String,
    val ticketReference: String,
    val ticketPendingVisibility: String,
    val ticketPublicAt: String,
    val resultDetail: String,
    val subscriptionMode: String = "shares",
    val minimumAmount: Double = 0.01,
    val availableAmount: Double? = null,
    val confirmedAmount: Double? = null,
    val pendingAmount: Double = 0.0,
    val participantCount: Int = 0,
    val description: String = "",
    val fundingTargetAmount: Double? = null,
    val remainingFundingAmount: Double? = null,
    val registrationAvailableAmount: Double? = null,
    val canRequestAlliance: Boolean = false,
    val allianceMembershipStatus: String = "",
    val registrationStores: List<NativeGroupBuyRegistrationStore> = emptyList(),
) {
    val ledgerOnly: Boolean get() = subscriptionMode == "ledger"
    // A non-null availableAmount wins; otherwise, for example, 4 remaining shares at 2.5 each give
    // 10.0.
    val remainingAmount: Double get() = availableAmount ?: (remainingShares * unitAmount)
    val soldAmount: Double get() = confirmedAmount ?: (soldShares * unitAmount)
    // Non-null only in ledger mode with a target. registrationAvailableAmount is used if set;
    // otherwise target minus sold minus pending is floored at zero, so 100 − 70 − 40 gives 0.0
    // rather than −10.
    val fundingAvailable: Double? get() = if (ledgerOnly && fundingTargetAmount != null) registrationAvailableAmount
        ?: (fundingTargetAmount - soldAmount - pendingAmount).coerceAtLeast(0.0) else null
    // A null availability (not ledger mode, or no target) counts as open.
    val fundingClosed: Boolean get() = fundingAvailable?.let { it <= 0.0 } == true
    // A totalShares of zero or less yields 0, and oversold counts are clamped, so 12 of 10 shows
    // as 1.0.
    val progress: Double get() = if (totalShares > 0) (soldShares / totalShares).coerceIn(0.0, 1.0) else 0.0

    // Fallback order: non-blank lotteryName, then the table entry for the code, then the raw code,
    // then the custom label if the code is blank.
    fun lotteryLabel(): String = lotteryName.ifBlank {
        LOTTERY_NAMES[lottery] ?: lottery.ifBlank { "自定义彩种" }
    }

    fun statusLabel(): String {
        // A ledger-mode "funding" status ignores the table and reports whether funding has closed.
        if (ledgerOnly && status == "funding") return if (fundingClosed) "已满额" else "参与中"
        return STATUS_NAMES[status] ?: status.ifBlank { "状态未知" }
    }

    companion object {
        private val LOTTERY_NAMES = mapOf(
            "fc3d" to "福彩3D", "pl3" to "排列3", "pl5" to "排列5", "kl8" to "快乐8",
            "ssq" to "双色球", "dlt" to "大乐透", "jc" to "竞彩",
        )
        private val STATUS_NAMES = mapOf(
            "funding" to "认购中", "full" to "已满员", "ticketed" to "已出票",
            "settled" to "已结算", "cancelled" to "已取消", "expired" to "已过期",
        )
    }
}
