/*
 * Turns an account HTTP response into a NativeAccountSummary. unwrap requires a JSON object and
 * steps into its data field, parse demands a user object there, and ledger converts the
 * growthLedger array into entries. A missing object raises a DECODE NativeApiException, while
 * missing scalars fall back to defaults.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeAccountData {
    fun parse(response: NativeHttpResponse): NativeAccountSummary {
        val data = unwrap(response.json)
        val user = data.optJSONObject("user") ?: throw NativeApiException(
            NativeErrorState(
                NativeErrorKind.DECODE,
                "INVALID_ACCOUNT_RESPONSE",
                "账户接口缺少用户资料",
            ),
        )
        val permissions = user.optJSONArray("permissions")
        val ledger = data.optJSONArray("growthLedger")
        // The compliance score is clamped to 0..100 and then truncated, so 130.7 gives 100 and
        // 42.9 gives 42. permissionCount counts the entries in the array, and a missing ledger
        // yields an empty list.
        return NativeAccountSummary(
            displayName = user.optString("displayName").ifBlank { user.optString("username", "彩枢汇用户") },
            username = user.optString("username"),
            phone = user.optString("phoneMasked").ifBlank { user.optString("phone") },
            role = user.optString("role", "user"),
            complianceScore = user.optDouble("complianceScore", 0.0).coerceIn(0.0, 100.0).toInt(),
            violationCount = user.optInt("violationCount", 0),
            growthPoints = data.optInt("growthPoints", 0),
            coins = data.optInt("coins", 0),
            permissionCount = permissions?.length() ?: 0,
            ledger = ledger?.ledger().orEmpty(),
            coinNotice = data.optString("coinNotice").ifBlank {
                "彩币仅用于平台功能和知识内容，不可提现、转让或兑换现金。"
            },
        )
    }

    /**
     * mapNotNull drops entries that are not objects, so [obj, 5, obj] yields two entries.
     */
    private fun JSONArray.ledger(): List<NativeAccountLedgerEntry> =
        (0 until length()).mapNotNull { index ->
            optJSONObject(index)?.let { item ->
                NativeAccountLedgerEntry(
                    reason = item.optString("reason").ifBlank { "账户变动" },
                    delta = item.optInt("delta", 0),
                    balanceAfter = item.optInt("balanceAfter", 0),
                    createdAt = item.optString("createdAt"),
                )
            }
        }

    private fun unwrap(value: Any?): JSONObject {
        val root = value as? JSONObject ?: throw NativeApiException(
            NativeErrorState(
                NativeErrorKind.DECODE,
                "INVALID_ACCOUNT_RESPONSE",
                "账户接口响应格式错误",
            ),
        )
        // A response without a data wrapper is read as the payload itself.
        return root.optJSONObject("data") ?: root
    }
}
