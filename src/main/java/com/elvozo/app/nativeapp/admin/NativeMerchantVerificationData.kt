/*
 * Turns a JSON row into a NativeMerchantVerification and supplies display helpers for
 * missing-evidence labels, per-key file URLs, status labels and shortened timestamps. The evidence
 * list drives both parse and missing, so its order sets the order of the missing labels.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

object NativeMerchantVerificationData {
    /**
     * Every key here must also appear in flagKeys, because parse looks keys up with getValue and
     * throws on any key that is absent.
     */
    val evidence: List<NativeMerchantEvidence> = listOf(
        NativeMerchantEvidence("identity", "身份证照片"),
        NativeMerchantEvidence("license", "彩票代销证照片"),
        NativeMerchantEvidence("portrait", "本人持证同框照片"),
        NativeMerchantEvidence("interior", "店内环境照片"),
        NativeMerchantEvidence("storefront", "带店号门头照片"),
        NativeMerchantEvidence("terminal", "彩票终端机照片"),
        NativeMerchantEvidence("video", "店面认证视频"),
    )

    // Evidence key -> JSON flag telling whether that file was uploaded
    private val flagKeys = mapOf(
        "identity" to "hasIdentityImage",
        "license" to "hasLicenseImage",
        "portrait" to "hasPortraitImage",
        "interior" to "hasStoreInteriorImage",
        "storefront" to "hasStorefrontImage",
        "terminal" to "hasTerminalImage",
        "video" to "hasVerificationVideo",
    )

    /**
     * Rows without a positive userId or a non-blank status fail with IllegalArgumentException,
     * while any other text field that is absent or JSON null becomes an empty string.
     */
    fun parse(row: JSONObject): NativeMerchantVerification {
        val userId = row.optLong("userId")
        require(userId > 0) { "认证申请缺少用户编号" }
        val status = row.text("status")
        require(status.isNotBlank()) { "认证申请缺少状态" }

        return NativeMerchantVerification(
            userId = userId,
            displayName = row.text("displayName"),
            status = status,
            reviewNote = row.text("reviewNote"),
            storeName = row.text("storeName"),
            storeNumber = row.text("storeNumber"),
            storeAddress = row.text("storeAddress"),
            storeContact = row.text("storeContact"),
            phone = row.text("phoneMasked"),
            identity = row.text("identityMasked"),
            licenseNumber = row.text("licenseNumber"),
            terminalNumber = row.text("terminalNumber"),
            evidence = evidence.associate { item ->
                item.key to row.optBoolean(flagKeys.getValue(item.key), false)
            },
            updatedAt = row.text("updatedAt"),
            reviewedAt = row.text("reviewedAt"),
            waitingHours = row.optLong("waitingHours", 0),
        )
    }

    /**
     * The null check comes first because optString would turn a JSON null into the text "null".
     */
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key).trim()

    /**
     * A key counts as missing unless its flag is exactly true, so a key absent from the map is
     * missing too.
     */
    fun missing(item: NativeMerchantVerification): List<String> =
        evidence.filter { item.evidence[it.key] != true }.map { it.label }

    fun filePath(userId: Long, key: String): String =
        "/api/business/merchant-verifications/$userId/files/$key"

    fun statusLabel(status: String): String = when (status) {
        "approved" -> "已通过"
        "rejected" -> "已驳回"
        "pending" -> "待审核"
        else -> status
    }

    /**
     * Shortens a value of the form YYYY-MM-DDThh:mm:ss to YYYY-MM-DD hh:mm, and keeps shorter
     * values whole apart from the T replacement.
     */
    fun timeLabel(value: String): String {
        if (value.isBlank()) return ""
        val normalized = value.replace('T', ' ')
        return if (normalized.length >= 16) normalized.take(16) else normalized
    }
}
