/*
 * Holds a fixed set of boolean permission flags, built from a JSON object, and answers yes or no
 * for a named flag.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeTaskCapabilities(
    private val values: Map<String, Boolean>,
) {
    /**
     * A key absent from the map, including any key outside KEYS, yields false.
     */
    fun can(key: String): Boolean = values[key] == true

    companion object {
        val KEYS = listOf(
            "canReceive", "canTakeOver", "canStartProcessing", "canMarkAwaitingProof",
            "canUploadProof", "canSubmitSupportResolution", "canSetReminder", "canProposeHandoff",
            "canAcceptHandoff", "canDeclineHandoff", "canWithdrawHandoff", "canVerifyHandoffProgress",
            "canResolveDuplicate", "canCancel", "canReject", "canViewProof", "canConfirm", "canClarify",
        )

        fun parse(raw: JSONObject?): NativeTaskCapabilities =
            NativeTaskCapabilities(
                KEYS.associateWith { key -> raw?.opt(key) == true },
            )
    }
}
